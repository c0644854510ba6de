/*
 * Keeps an XML index of saved files per device and copies it into a FilesList. Each Device element
 * holds an IpAddress text, FileName texts for report files stored with a .bin suffix, OscName
 * elements whose date and name attributes identify oscillogram files, and Date elements holding a
 * last timestamp. Every public method parses the whole file through one static DocumentBuilder and
 * holds that builder's lock for the entire parse, change and save cycle. Each change is written
 * back at once through SaveXmlFile. AddFileToList and SetFileListDate first create an empty root
 * file if none exists, while ReadFilesList simply returns when the file is absent.
 */
package Accessory;

import Device.BinomRep;
import Device.FileToLog;

import SybeRia.FilesList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FilesListXml extends XmlParser {

    /**
     * Passed on to FileToLog when an empty list file has to be written.
     */
    private final BinomRep wnd;
    /**
     * Shared by every instance and also used as the lock object, so list operations of all
     * instances run one at a time. If the builder could not be made it is null, and every public
     * method then returns at once.
     */
    private final static DocumentBuilder db = GetDocBuilder();
    private final String sXmlFileName;              // Путь к файлу xml с адресами устройств и именами файлов

    private final File fXml;

    public FilesListXml(BinomRep wn, String sFileName) {
        super(wn);
        this.wnd = wn;
        sXmlFileName = sFileName;
        fXml = new File(sXmlFileName);
    }

    /**
     * Builds the DocumentBuilder with DOCTYPE declarations disallowed. If that feature is not
     * supported, the failure is only printed and the builder is still created without it. If
     * creating the builder itself fails, the method returns null.
     */
    private static DocumentBuilder GetDocBuilder() {
        DocumentBuilder dbi = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);   // Запрет DOCTYPE и внешних сущностей
        } catch (ParserConfigurationException e) {
            System.out.println("FilesListXml GetDocBuilder, ParserConfigurationException" + e.getMessage());
        }
        try  {
            dbi = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            dbi = null;
            System.out.println("FilesListXml GetDocBuilder, ParserConfigurationException" + e.getMessage());
        }
        return dbi;
    }

    /**
     * Чтение адресов устройств и имен файлов из файла FilesList.xml
     * @param flList
     * @param sDevSerial
     */
    public void ReadFilesList(FilesList flList, List lstDates, String sDate, String sDevSerial) {
        if (db == null || fXml == null)
            return;
		
    	// Locking the static builder keeps the DocumentBuilder from being used by two threads at
    	// once. It also keeps this read from overlapping a save made by another method of this
    	// class.
    	synchronized(db) {

            if (!Files.isRegularFile(Paths.get(sXmlFileName))) {
                return;     // Если файла нет, по-любому добавлять файл не надо
            }

            try {
                Document doc = db.parse(fXml);
                NodeList itemsList = doc.getElementsByTagName("Device");
                int itemsCount = itemsList.getLength();
                for (int i = 0; i < itemsCount; ++i) {
                    Node itemNode = itemsList.item(i);
                    Element item = (Element) itemNode;
                    if (item != null) {
                        String sSerial = GetNodeValStr(item, "IpAddress");
                        // Matching here is case-sensitive, and an empty IpAddress never matches.
                        // AddFileToList and SetFileListDate compare ignoring case.
                        if (!sSerial.isEmpty() && sSerial.compareTo(sDevSerial) == 0) {
                            // The same device element is scanned twice: FileName entries go to
                            // flList and OscName dates go to lstDates. Passing null for either
                            // skips that scan.
                            if (flList != null)
                                AddSavedFilesToList(flList, null, item, "FileName", sSerial, sDate);
                            if (lstDates != null)
                                AddSavedFilesToList(null, lstDates, item, "OscName", sSerial, sDate);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // These exceptions can only come from parse, so on failure nothing has been added
                // to either list.
                PrintException("XmlParser ReadFilesList", "FileNotFoundException", e.getMessage());
            } catch (SAXException e) {
                PrintException("XmlParser ReadFilesList", "SAXException", e.getMessage());
            } catch (IOException e) {
                PrintException("XmlParser ReadFilesList", "IOException", e.getMessage());
            }
        }
    }

    /**
     * Fills flList when it is given and lstDates only when flList is null, so callers pass exactly
     * one of them.
     */
    private void AddSavedFilesToList(FilesList flList, List lstDates, Element elm, String sTagName, String sDevSerial, String sFolderDate) {
        NodeList iParamsList = elm.getElementsByTagName(sTagName);
        int iParamsCount = iParamsList.getLength();
        for (int j = 0; j < iParamsCount; ++j) {
            Node iParamNode = iParamsList.item(j);
            Element param = (Element) iParamNode;
            if (param != null) {
                String sName = "";
                String sDate = "";
                if (flList != null) {
                    // The stored text already carries its .bin suffix, and GetDate derives the
                    // date from that full name before the entry is added under the device serial.
                    sName = param.getFirstChild().getNodeValue();
                    sDate = GetDate(sName);
                    flList.AddBinFile(sDevSerial, sDate, sName);
                }
                else
                if (lstDates != null) {
                    // getAttribute returns an empty string when the attribute is missing, so such
                    // an entry contributes an empty date. The contains check keeps each date once;
                    // for example, two OscName entries with the same date yield one list item.
                    sDate = param.getAttribute("date");
                    if (!lstDates.contains(sDate)) {
                        lstDates.add(sDate);
                    }
                }
            }
        }
    }

    /**
     * Writes only when no regular file exists at the path, so an existing list is never replaced.
     * The text is a bare FilesList root with no devices, giving a later parse a document element
     * to append Device entries to.
     */
    private void CreateNewFile(String sFileName) {
        if (!Files.isRegularFile(Paths.get(sFileName))) {
            String sText = "<FilesList>\r\n</FilesList>";
            FileToLog fl = new FileToLog(wnd, sFileName, sText, false);
            fl = null;
        }
    }
    /**
     * Records one file for a device unless it is already listed. An empty sFolderDate means a
     * report file, looked up and stored as FileName with .bin appended; otherwise it is an
     * oscillogram identified by folder date plus name. Only a newly recorded file is also added to
     * flList, so calling twice with the same arguments adds it once.
     */
    public void AddFileToList(FilesList flList, String sDevSerial, String sFileName, String sFolderDate) {
        if (db == null || fXml == null)
            return;
		
    	synchronized(db) {

            CreateNewFile(sXmlFileName);   // Создание файла, если его нет
            try {
                boolean bAdrExist = false;
                boolean bFileExist = false;
                Document doc = db.parse(fXml);
                if (doc == null)
                    return;
                NodeList itemsList = doc.getElementsByTagName("Device");
                if (itemsList == null)
                    return;
                int itemsCount = itemsList.getLength();
                int i = 0;
                // i is declared outside the loop so that, after break, itemsList.item(i) is the
                // matched Device. When no device matches, i ends at itemsCount but is never used,
                // because bAdrExist stays false.
                for (i = 0; i < itemsCount; ++i) {
                    Node itemNode = itemsList.item(i);
                    Element item = (Element) itemNode;
                    if (item != null) {
                        String sCurIpAddress = GetNodeValStr(item, "IpAddress");
                        if (sCurIpAddress.compareToIgnoreCase(sDevSerial) == 0) {
                            bAdrExist = true;
                            if (sFolderDate.isEmpty()) {
                                bFileExist = FindReportFileName(item, sFileName);
                            } else {
                                bFileExist = FindOscFileName(item, sFileName, sFolderDate);
                            }
                            break;
                        }
                    }
                }
                // Example: for device D, file rep and an empty folder date not yet listed,
                // FileName rep.bin is saved under D's element or a new Device, and flList gets (D,
                // GetDate(rep), rep.bin). With folder date F, the OscName is saved instead and
                // flList gets (D, F, rep) unchanged.
                if (!bFileExist) {
                    if (bAdrExist) {
                        AddFileName(doc, itemsList.item(i), sXmlFileName, sFileName, sFolderDate);
                    } else
                        AddIpAndName(doc, sXmlFileName, sDevSerial, sFileName, sFolderDate);

                    if (sFolderDate.isEmpty()) {
                        String sDate = GetDate(sFileName);
                        // flList is not null-checked here. A null value throws only after the XML
                        // has been saved, and the exception is caught below and printed.
                        flList.AddBinFile(sDevSerial, sDate, sFileName + ".bin");
                    } else {
                        flList.AddBinFile(sDevSerial, sFolderDate, sFileName);
                    }
                }
            } catch (FileNotFoundException e) {
                PrintException("XmlParser AddFileToList", "FileNotFoundException", e.getMessage());
            } catch (SAXException | IOException e) {
                PrintException("XmlParser AddFileToList", "SAXException | IOException", e.getMessage());
            }
            catch (NullPointerException e) {
                PrintException("XmlParser AddFileToList", "NullPointerException", e.getMessage());
            }
        }
    }

    /**
     * Adds a Date element. With a null itemNode it builds a new Device holding IpAddress and Date
     * under the root; otherwise it appends just the Date to the given device. The whole document
     * is saved in either case.
     */
    private void AddIpAndDate(Document doc, Node itemNode, String sFileListPath, String sDevSerial, String sDate) {
        if (itemNode == null) {
            Element root = doc.getDocumentElement();
            Element newDevice = doc.createElement("Device");
            Element adr = doc.createElement("IpAddress");
            adr.appendChild(doc.createTextNode(sDevSerial));
            newDevice.appendChild(adr);
            Element name = doc.createElement("Date");
            name.appendChild(doc.createTextNode(sDate));
            newDevice.appendChild(name);
            root.appendChild(newDevice);
        }
        else {
            Element name = doc.createElement("Date");
            name.appendChild(doc.createTextNode(sDate));
            itemNode.appendChild(name);
        }
        SaveXmlFile(doc, sFileListPath);
    }

    /**
     * Appends a new Device for a serial not yet listed, with one FileName or OscName entry chosen
     * the same way as in AddFileName, then saves.
     */
    private void AddIpAndName(Document doc, String sFileListPath, String sDevSerial, String sFileName, String sDate) {
        Element root = doc.getDocumentElement();
        Element newDevice = doc.createElement("Device");
        Element adr = doc.createElement("IpAddress");
        adr.appendChild(doc.createTextNode(sDevSerial));
        newDevice.appendChild(adr);
        if (sDate.isEmpty()) {
            Element name = doc.createElement("FileName");
            name.appendChild(doc.createTextNode(sFileName + ".bin"));
            newDevice.appendChild(name);
        } else {
            Element name = doc.createElement("OscName");
            name.setAttribute("date", sDate);
            name.setAttribute("name", sFileName);
            newDevice.appendChild(name);
        }
        root.appendChild(newDevice);

        SaveXmlFile(doc, sFileListPath);
    }

    /**
     * Stores the current formatted date-time as the device's Date entry. It updates an existing
     * Date, adds one to an existing device, or creates the device when no IpAddress matches,
     * comparing ignoring case.
     */
    public void SetFileListDate(FilesList flList, String sDevSerial) {
        if (db == null || fXml == null)
            return;
		
    	synchronized(db) {

            CreateNewFile(sXmlFileName);   // Создание файла, если его нет

            try {
                boolean bAdrExist = false;
                boolean bDateExist = false;
                String sCurDate = DateTimeClass.GetCurFormattedDateTime();
                Document doc = db.parse(fXml);
                if (doc == null)
                    return;
                NodeList itemsList = doc.getElementsByTagName("Device");
                if (itemsList == null)
                    return;
                int itemsCount = itemsList.getLength();
                int i = 0;
                for (i = 0; i < itemsCount; ++i) {
                    Node itemNode = itemsList.item(i);
                    Element item = (Element) itemNode;
                    if (item != null) {
                        String sCurIpAddress = GetNodeValStr(item, "IpAddress");
                        if (sCurIpAddress.compareToIgnoreCase(sDevSerial) == 0) {
                            bAdrExist = true;
                            bDateExist = ChangeLastDate(doc, item, sXmlFileName, sCurDate);
                            break;
                        }
                    }
                }
                // bDateExist is true whenever the device already had a Date element, whether or
                // not its value changed, so a second Date is never added.
                if (!bDateExist) {
                    if (bAdrExist) {
                        AddIpAndDate(doc, itemsList.item(i), sXmlFileName, sDevSerial, sCurDate);
                    } else
                        AddIpAndDate(doc, null, sXmlFileName, sDevSerial, sCurDate);
                }
            } catch (FileNotFoundException e) {
                PrintException("XmlParser SetFileListDate", "FileNotFoundException", e.getMessage());
            } catch (SAXException e) {
                PrintException("XmlParser SetFileListDate", "SAXException", e.getMessage());
            } catch (IOException e) {
                PrintException("XmlParser SetFileListDate", "IOException", e.getMessage());
            }
            catch (NullPointerException e) {
                PrintException("XmlParser SetFileListDate", "NullPointerException", e.getMessage());
            }
        }
    }

    /**
     * Only the first Date element is examined. Its text is replaced and the file saved only when
     * it differs from sCurDate, and true is returned either way. Returns false when the device has
     * no Date element.
     */
    private boolean ChangeLastDate(Document doc, Element elm, String sFileListPath, String sCurDate) {
        NodeList iParamsList = elm.getElementsByTagName("Date");
        int iParamsCount = iParamsList.getLength();
        for (int j = 0; j < iParamsCount; ++j) {
            Node iParamNode = iParamsList.item(j);
            Element param = (Element) iParamNode;
            if (param != null) {
                String sDate = param.getFirstChild().getNodeValue();
                if (sDate.compareToIgnoreCase(sCurDate) != 0) {
                    param.getFirstChild().setNodeValue(sCurDate);	// и заменить дату в нем
                    SaveXmlFile(doc, sFileListPath);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null itemNode makes this a no-op, and nothing is saved.
     */
    private void AddFileName(Document doc, Node itemNode, String sFileListPath, String sFileName, String sDate) {
        if (itemNode != null) {
            if (sDate.isEmpty()) {
                Element name = doc.createElement("FileName");
                name.appendChild(doc.createTextNode(sFileName + ".bin"));
                itemNode.appendChild(name);
            } else {
                Element name = doc.createElement("OscName");
                name.setAttribute("date", sDate);
                name.setAttribute("name", sFileName);
                itemNode.appendChild(name);
            }
            SaveXmlFile(doc, sFileListPath);
        }
    }

    /**
     * Compares ignoring case against the name with .bin added, so rep matches a stored REP.BIN.
     */
    private boolean FindReportFileName(Element elm, String sFileName) {
        NodeList iParamsList = elm.getElementsByTagName("FileName");
        int iParamsCount = iParamsList.getLength();
        for (int j = 0; j < iParamsCount; ++j) {
            Node iParamNode = iParamsList.item(j);
            Element param = (Element) iParamNode;
            if (param != null) {
                String sName = param.getFirstChild().getNodeValue();
                if (sName.compareToIgnoreCase(sFileName + ".bin") == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both the date and name attributes must match, ignoring case. A missing attribute reads as an
     * empty string and matches only an empty argument.
     */
    private boolean FindOscFileName(Element elm, String sFileName, String sDate) {
        NodeList iParamsList = elm.getElementsByTagName("OscName");
        int iParamsCount = iParamsList.getLength();
        for (int j = 0; j < iParamsCount; ++j) {
            Node iParamNode = iParamsList.item(j);
            Element param = (Element) iParamNode;
            if (param != null) {
                String sCurDate = param.getAttribute("date");
                String sCurName = param.getAttribute("name");
                if (sCurDate.compareToIgnoreCase(sDate) == 0 && sCurName.compareToIgnoreCase(sFileName) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
