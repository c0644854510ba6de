/*
 * Reads and edits XML documents for the reporting program: report and mail settings files, energy
 * and meter-reading exports, event journals and device configuration text. Every public method
 * builds a fresh parser through GetDocumentBuilder, parses either a file path or an in-memory
 * string, walks the DOM by tag name, and hands results back through caller-owned vectors, arrays
 * or a status string in which an empty value usually means success. The only state kept between
 * calls is docOldXml and dbOldXml. These serve the sequence CreateOldEventsDoc, then any number of
 * AddOldEvents calls, then SaveOldEventsDoc, which writes the merged journal and clears that
 * state. Exceptions are not rethrown; they are reported to the BinomRep window through
 * PrintException and turned into a status string, false, zero or -1.
 */
package Accessory;

import Device.BinomRep;
import Device.Device;

import SybeRia.Mail;
import SybeRia.MailParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {
    /**
     * Window that receives exception reports; it may be null, and then PrintException drops the
     * reports without output.
     */
    private final BinomRep wnd;
    /**
     * Journal document that is being built up across calls. Null means no build is in progress,
     * and AddOldEvents and SaveOldEventsDoc refuse to act while it is null.
     */
    private Document docOldXml;
    /**
     * Builder that parsed docOldXml; AddOldEvents reuses it for every chunk it merges. It is
     * always set and cleared together with docOldXml.
     */
    private DocumentBuilder dbOldXml;
    
    /**
     * Starts with no journal build in progress, so AddOldEvents fails until CreateOldEventsDoc
     * succeeds.
     */
    public XmlParser(BinomRep wn) {
        wnd = wn;
        docOldXml = null;
        dbOldXml = null;
    }

    /**
     * Builds a new DocumentBuilder on every call, so no parser state is shared between documents.
     * It returns null on ParserConfigurationException, and every caller checks for null before
     * parsing.
     */
    protected DocumentBuilder GetDocumentBuilder() {
        DocumentBuilder db = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // external entities and DTDs are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // setFeature throws ParserConfigurationException when the platform parser does not
            // recognise a feature name, and this method then returns null instead of a builder.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            db = null;
            e.printStackTrace();
        }
        return db;
    }

    /**
     * Loads the report settings file. Global settings are read once from the root element and
     * copied into every Device built from a ReportParam element. Results go to the
     * out-parameters: bMulti[0], nSize[0] and nSize[1] (so nSize needs at least two slots),
     * vNotLogErrors, lstReceiveGroups and vDevices. The method returns an empty string on success
     * and error text otherwise.
     */
    public String ReadReportXml(Vector<Device> vDevices, Vector<Integer> vNotLogErrors, String sFileName, int[] nSize, boolean[] bMulti, List<List<String>> lstReceiveGroups) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return "Ошибка GetDocumentBuilder";

        try {
            // FileNotFoundException is a subclass of IOException, so its catch block must stay
            // ahead of the IOException block to produce the file-specific message.
            Document doc = db.parse(new File(sFileName));

            String sTimer = "0", sEnergyQueryDepth;
            // The root element must be the document's first child; a comment or processing
            // instruction placed before it would make this cast fail.
            Element elm = (Element) doc.getFirstChild();
            // getElementsByTagName searches every descendant, so the first Timer anywhere under
            // the root is used, even one inside a ReportParam. If it is absent, the timer stays
            // "0".
            Node nd = elm.getElementsByTagName("Timer").item(0);
            if (nd != null)
                sTimer = nd.getFirstChild().getNodeValue();
            
            // A flag is true only when its element text is "Yes" in any letter case; a missing
            // element gives false.
            bMulti[0] = GetBoolValue(elm, "Multithread");
            
            // Global email switch. It is combined with each device's own SendEmail flag further
            // down.
            boolean bSendMail = GetBoolValue(elm, "SendEmail");
            
            // No default exists here: a missing EnergyQueryDepth reaches Device as an empty
            // string.
            sEnergyQueryDepth = "";
            nd = elm.getElementsByTagName("EnergyQueryDepth").item(0);
            if (nd != null)
                sEnergyQueryDepth = nd.getFirstChild().getNodeValue();
            
            // Each depth falls back to its default when the element is missing or empty; for
            // example, no WaveformQueryDepth gives 10. Non-numeric text throws
            // NumberFormatException, which none of this method's catch blocks handles.
            int nWaveformQrDepth = GetIntegerValue(elm, "WaveformQueryDepth", 10);
            int nArchivesQueryDepth = GetIntegerValue(elm, "ArchivesQueryDepth", 10);
            int nArchivesSaveDepth = GetIntegerValue(elm, "ArchivesSaveDepth", 30);
            int nSumRepQueryDepth = GetIntegerValue(elm, "SumRepQueryDepth", 10);
            int nSumRepSaveDepth = GetIntegerValue(elm, "SumRepSaveDepth", 30);
            int nReportQueryDepth = GetIntegerValue(elm, "ReportQueryDepth", 10);
            int nReportSaveDepth = GetIntegerValue(elm, "ReportSaveDepth", 30);
            boolean bLog = GetBoolValue(elm, "Log");
            
            // Slot 0 holds the log size and slot 1 the error log size, both defaulting to 10.
            nSize[0] = GetIntegerValue(elm, "LogSize", 10);
            nSize[1] = GetIntegerValue(elm, "ErrLogSize", 10);

            boolean bSaveAllReports = GetBoolValue(elm, "SaveAllReports");          
            boolean bCloseProgram = GetBoolValue(elm, "CloseProgram");

            // Socket timeout defaults to 5 when SocketTimeout is absent.
            int nTimeout = GetIntegerValue(elm, "SocketTimeout", 5);
            boolean bMakeComtrade = GetBoolValue(elm, "MakeComtrade");
            
            String sNotLogErrors = GetNodeValStr(elm, "NotLogErrors");
            // A semicolon list such as "12;34" appends 12 and 34 to vNotLogErrors.
            FillNotLogErrors(sNotLogErrors, vNotLogErrors);
            
            GetReceiveGroups(elm, lstReceiveGroups);
            
            // These name and channel vectors are filled once, and the same instances are passed to
            // every device built in the loop below.
            Vector<String> vArchNames = new Vector<>();
            GetArhiveNames(elm, vArchNames);
            
            //Номера измерительных каналов
            Vector<Integer> vChanNums = new Vector<>();
            // Falls back to channels 1 to 4 when Measuringchannels is missing or empty.
            GetMeasuringchannels(elm, vChanNums);
            
            Vector<String> vCurDataNames = new Vector<> ();
            GetCurDataNames(elm, vCurDataNames);

            // The search covers the whole document, so ReportParam elements are collected at any
            // nesting depth.
            NodeList itemsList = doc.getElementsByTagName("ReportParam");
            int itemsCount = itemsList.getLength();
            for (int i = 0; i < itemsCount; i++) {
                Node itemNode = itemsList.item(i);
                Element item = (Element) itemNode;
                if (item != null) {
                    // Retry count is read per device, with a default of 3.
                    int nRetriesCount = GetIntegerValue(item, "RetriesCount", 3);
                    
                    boolean bDownloadFiles = GetBoolValue(item, "DownloadFiles");
                    
                    String sIpAddress = GetNodeValStr(item, "IpAddress");
                    // A device is built only when IpAddress, UserName and Password are all
                    // non-empty. Any other entry is skipped without an error message.
                    if (!sIpAddress.isEmpty()) {
                        String sUserName = GetNodeValStr(item, "UserName");
                        if (!sUserName.isEmpty()) {
                            String sPassword = GetNodeValStr(item, "Password");
                            if (!sPassword.isEmpty()) {

                                Device dev = new Device(sTimer, nRetriesCount, sEnergyQueryDepth, nWaveformQrDepth,
                                        nArchivesQueryDepth, nArchivesSaveDepth, nSumRepQueryDepth, nSumRepSaveDepth, nReportQueryDepth, nReportSaveDepth, bLog, 
                                        bSaveAllReports, bCloseProgram, bDownloadFiles, sIpAddress, sUserName, sPassword, vArchNames, vCurDataNames, vChanNums, nTimeout, bMakeComtrade);
                                dev.m_bGetEnergy = GetBoolValue(item, "GetEnergy");
                                dev.m_bGetArchives = GetBoolValue(item, "GetArchives");
                                dev.m_bGetReports = GetBoolValue(item, "GetReports");
                                dev.m_bGetWaveform = GetBoolValue(item, "GetWaveform");
                                dev.m_bGetSumReports = GetBoolValue(item, "GetSumReports");
                                dev.m_bGetJournal = GetBoolValue(item, "GetJournal");
                                dev.m_bSaveBin = GetBoolValue(item, "SaveBin");
                                boolean bSendEmail = GetBoolValue(item, "SendEmail");
                                // Email is sent for a device only when both the global and the
                                // per-device SendEmail are "Yes"; global No with device Yes gives
                                // false.
                                if (!bSendMail)
                                    bSendEmail = false;
                                dev.m_bSendMail = bSendEmail;
                                
                                vDevices.add(dev);
                            }
                        }
                    }
                }
            }

            // An empty string tells the caller that the file was read.
            return "";
        } catch (FileNotFoundException e) {
            System.out.println("Файл " + sFileName + " не найден.");
            PrintException("XmlParser ReadReportXml", "FileNotFoundException", e.getMessage());
            return "Файл " + sFileName + " не найден.";
        } catch (SAXException e) {
            // Unlike the file-not-found case, parse errors are only printed to the console and are
            // not forwarded to the window.
            System.out.println(e.getMessage());
            return "SAXException";
        } catch (IOException e) {
            System.out.println(e.getMessage());
            return "IOException";
        }
    }

    /**
     * Consumes the string one semicolon-separated piece at a time: "5;17;" appends 5, then 17, and
     * the empty tail is ignored. Every piece between semicolons must be an integer, otherwise
     * Integer.parseInt throws.
     */
    private void FillNotLogErrors(String sValue, Vector<Integer> vNotLogErrors) {
        int nPos = 0;
        while ((nPos = sValue.indexOf(";")) != -1) {
            vNotLogErrors.add(Integer.parseInt(sValue.substring(0, nPos)));
            sValue = sValue.substring(nPos + 1, sValue.length());
        }
        if (!sValue.isEmpty())
            vNotLogErrors.add(Integer.parseInt(sValue));
    }

    /**
     * For each ReceiveGroups child, a text node that has a following sibling
     * triggers reading that sibling's text. This matches indented layout, where whitespace sits
     * before each child element. A child element with no text node in front of it is never read.
     * The whitespace after the last element has no next sibling, so it adds nothing. Text
     * "one;two" becomes the group [one, two].
     */
    private void GetReceiveGroups(Element elm, List<List<String>> lstReceiveGroups) {
        Node RecGroup = elm.getElementsByTagName("ReceiveGroups").item(0);
        if (RecGroup != null) {
            NodeList list = RecGroup.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node child = list.item(i);
                if (child.getNodeType() == Node.TEXT_NODE && child.getNextSibling() != null) {
                    String sAdr = child.getNextSibling().getTextContent();
                    List<String> lstAdr = new ArrayList<>();
                    FillAddresses(sAdr, lstAdr);
                    lstReceiveGroups.add(lstAdr);
                }
            }
        }
    }

    /**
     * Same splitting as FillNotLogErrors, but the pieces stay strings: "a;b" becomes [a, b], and a
     * trailing semicolon adds nothing.
     */
    private void FillAddresses(String sValue, List<String> lstAdr) {
        int nPos = 0;
        while ((nPos = sValue.indexOf(";")) != -1) {
            lstAdr.add(sValue.substring(0, nPos));
            sValue = sValue.substring(nPos + 1, sValue.length());
        }
        if (!sValue.isEmpty())
            lstAdr.add(sValue);
    }

    /**
     * Uses the same text-node-then-sibling walk as GetReceiveGroups; each following element's full
     * text content is added as one archive name.
     */
    private void GetArhiveNames(Element elm, Vector<String> vArchNames) {
        Node ArchName = elm.getElementsByTagName("GetArhiveNames").item(0);
        if (ArchName != null) {
            NodeList list = ArchName.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node child = list.item(i);
                if (child.getNodeType() == Node.TEXT_NODE && child.getNextSibling() != null) {
                    String s = child.getNextSibling().getTextContent();
                    vArchNames.add(s);
                }
            }
        }        
    }

    /**
     * An empty value covers both a missing element and an empty one, and in either case channels
     * 1, 2, 3 and 4 are used.
     */
    private void GetMeasuringchannels(Element elm, Vector<Integer> vChanNums) {
        String sValue = GetNodeValStr(elm, "Measuringchannels");
        if (sValue.isEmpty()) {
            vChanNums.add(1);
            vChanNums.add(2);
            vChanNums.add(3);
            vChanNums.add(4);
        }
        else {
            int nPos = 0;
            // "1;3" yields channels 1 and 3; each piece must be an integer.
            while ((nPos = sValue.indexOf(";")) != -1) {
                vChanNums.add(Integer.parseInt(sValue.substring(0, nPos)));
                sValue = sValue.substring(nPos + 1, sValue.length());
            }
            if (!sValue.isEmpty())
                vChanNums.add(Integer.parseInt(sValue));
        }
    }

    /**
     * Same walk as GetArhiveNames, but under GetCurDataNames.
     */
    private void GetCurDataNames(Element elm, Vector<String> vCurDataNames) {
        Node CurDataName = elm.getElementsByTagName("GetCurDataNames").item(0);
        if (CurDataName != null) {
            NodeList list = CurDataName.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node child = list.item(i);
                if (child.getNodeType() == Node.TEXT_NODE && child.getNextSibling() != null) {
                    String s = child.getNextSibling().getTextContent();
                    vCurDataNames.add(s);
                }
            }
        }
    }

    /**
     * When bOpenFile is true, sFileName is a path. Otherwise it holds the XML text itself. The
     * method returns the date text on success and a message on failure, so callers tell the two
     * apart by content. A missing date element gives an empty string.
     */
    public String ReadMeterReadingsXml(Vector<String[]> vPeriod, String sFileName, boolean bOpenFile) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return "Ошибка GetDocumentBuilder";

        try {
            Document doc;
            if (bOpenFile)
                doc = db.parse(new File(sFileName));
            else
                doc = db.parse(new InputSource(new ByteArrayInputStream(sFileName.getBytes("windows-1251"))));

            String sDate = "";
            Element elm = (Element) doc.getFirstChild();
            Node nd = elm.getElementsByTagName("date").item(0);
            if (nd != null)
                sDate = nd.getFirstChild().getNodeValue();

            NodeList itemsList = doc.getElementsByTagName("measuringchannel");
            int itemsCount = itemsList.getLength();
            for (int i = 0; i < itemsCount; i++) {
                Node itemNode = itemsList.item(i);
                Element item = (Element) itemNode;

                String sDesc = (item.getAttribute("desc"));
                // Only eight desc values are kept, compared case-insensitively: +Wa, -Wa, +Wr and
                // -Wr, each with and without the trailing "п".
                if (sDesc.compareToIgnoreCase("+Wa") == 0 || sDesc.compareToIgnoreCase("-Wa") == 0 || sDesc.compareToIgnoreCase("+Wr") == 0 || sDesc.compareToIgnoreCase("-Wr") == 0
                        || sDesc.compareToIgnoreCase("+Waп") == 0 || sDesc.compareToIgnoreCase("-Waп") == 0 || sDesc.compareToIgnoreCase("+Wrп") == 0 || sDesc.compareToIgnoreCase("-Wrп") == 0) {
                    String[] sValues = new String[2];
                    sValues[0] = (item.getAttribute("desc"));
                    // Each kept channel adds the pair [desc, first value text]; a missing value
                    // element gives an empty string.
                    sValues[1] = GetNodeValStr(item, "value");
                    vPeriod.add(sValues);
                }
            }

            return sDate;
        } catch (FileNotFoundException e) {
            PrintException("XmlParser ReadMeterReadingsXml", "FileNotFoundException", e.getMessage());
            return "Ошибка. Файл " + sFileName + " не найден.";
        } catch (SAXException e) {
            PrintException("XmlParser ReadMeterReadingsXml", "SAXException", e.getMessage());
            return "Ошибка. SAXException";
        } catch (IOException e) {
            PrintException("XmlParser ReadMeterReadingsXml", "IOException", e.getMessage());
            return "Ошибка. IOException";
        }
    }

    /**
     * Rewrites an energy export. It copies the inn text into sRet[0], removes the length attribute
     * of the first message element, removes tariff from every period element, drops channels whose
     * code is not in vChanNums, and serialises the result. It returns the new XML text, or an
     * exception name on parse failure.
     */
    public String ModifyEnergyXml(String sXml, Vector<Integer> vChanNums, String[] sRet) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return "Ошибка GetDocumentBuilder";

        try {
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
            
            Node nd = doc.getElementsByTagName("inn").item(0);
            // If the document has no inn element, sRet[0] keeps its previous value, so the caller
            // must pre-set it to non-null text for the check below.
            if (nd != null)
                sRet[0] = nd.getFirstChild().getNodeValue();
            // Any inn containing "?" is replaced with fixed text before it is returned to the
            // caller.
            if (sRet[0].contains("?"))
                sRet[0] = "ИНН-1";

            NodeList itemsList = doc.getElementsByTagName("message");
            // The document must contain at least one message element, since item(0) is used
            // without a null check.
            if (itemsList.item(0).hasAttributes()) {
                Element item = (Element) itemsList.item(0);
                if (item.hasAttribute("length"))
                    item.removeAttribute("length");
            }
            
            // removeAttribute has no effect on elements that lack the attribute, so periods
            // without tariff pass through unchanged.
            DeleteAttributes(doc, "period", "tariff");

            DeleteNodes(doc, vChanNums);

            sXml = DocumentToString(doc);
            return sXml;
        } catch (SAXException e) {
            PrintException("XmlParser ModifyEnergyXml", "SAXException", e.getMessage());
            return "SAXException";
        } catch (IOException e) {
            PrintException("XmlParser ModifyEnergyXml", "IOException", e.getMessage());
            return "IOException";
        }
    }

    /**
     * Removes every measuringchannel whose integer code attribute is missing from vChanNums; with
     * vChanNums [1, 2], a channel with code 3 is removed. Matches are collected first and removed
     * afterwards, because getElementsByTagName returns a live list, and removing during the scan
     * would shift later indices.
     */
    private void DeleteNodes(Document doc, Vector<Integer> vChanNums) {
        Vector<Element> DelNodes = new Vector<>();
        NodeList list = doc.getElementsByTagName("measuringchannel");
        int itemsCount = list.getLength();
        for (int i = 0; i < itemsCount; i++) {
            Element item = (Element)list.item(i);
            if (item != null && item.hasAttribute("code")) {
                // Channels without a code attribute are kept; a non-integer code throws
                // NumberFormatException.
                int nCode = Integer.parseInt(item.getAttribute("code"));
                if (!vChanNums.contains(nCode)) {
                    NodeList nList = item.getChildNodes();
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        item.removeChild(nNode);
                    }
                    DelNodes.add(item);
                }
            }
        }
        if (DelNodes.size() > 0) {
            // Every collected channel is detached from the parent of the first one, so all
            // measuringchannel elements are expected to be siblings.
            Node parent = DelNodes.get(0).getParentNode();
            for (Element elm : DelNodes)
                parent.removeChild(elm);
            DelNodes.clear();
        }
    }

    /**
     * Serialises the whole document with an identity Transformer and default output settings. On
     * TransformerException it returns an empty string, which ModifyEnergyXml then passes on as its
     * result.
     */
    private String DocumentToString(Document doc) {
        String sXml = "";
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            sXml = writer.toString();
        } catch (TransformerException e) {
            PrintException("XmlParser DocumentToString", "TransformerException", e.getMessage());
        }
        return sXml;
    }

    /**
     * Works on every element with the tag anywhere in the document.
     */
    private void DeleteAttributes(Document doc, String sTagName, String sAttributeName) {
        NodeList list = doc.getElementsByTagName(sTagName);
        for (int i = 0; i < list.getLength(); i++) {
            Element item = (Element)list.item(i);
            item.removeAttribute(sAttributeName);
        }
    }

    /**
     * Lists the interval values of the first channel whose desc is +Wa. In archive mode the
     * heading comes from the year element and labels from month attributes. Otherwise the heading
     * comes from day and labels are built from start and end times. It returns the heading on
     * success, an empty string when no +Wa channel exists, and a message on failure.
     */
    public String ReadEnergyXml(Vector<String[]> vPeriod, String sFileName, boolean bOpenFile, boolean bArchive) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return "Ошибка. GetDocumentBuilder";

        try {
            Document doc;
            if (bOpenFile)
                doc = db.parse(new File(sFileName));
            else
                doc = db.parse(new InputSource(new ByteArrayInputStream(sFileName.getBytes("windows-1251"))));

            String sPeriod = "day";
            if (bArchive)
                sPeriod = "year";
            String sDay = "";
            Element elm = (Element) doc.getFirstChild();
            Node nd = elm.getElementsByTagName(sPeriod).item(0);
            if (nd != null)
                sDay = nd.getFirstChild().getNodeValue();


            NodeList itemsList = doc.getElementsByTagName("measuringchannel");
            int itemsCount = itemsList.getLength();
            for (int i = 0; i < itemsCount; i++) {
                Node itemNode = itemsList.item(i);
                Element item = (Element) itemNode;

                String sDesc = (item.getAttribute("desc"));
                if (sDesc.compareToIgnoreCase("+Wa") == 0) {
                    NodeList childsList = itemNode.getChildNodes();
                    int childsCount = childsList.getLength();
                    // Stepping by two expects elements at child positions 0, 2, 4 and so on, with
                    // exactly one non-element node between neighbours; any other layout makes the
                    // Element cast fail.
                    for (int j = 0; j < childsCount; j += 2) {
                        Node childNode = childsList.item(j);
                        Element childitem = (Element) childNode;

                        String sStart = "";
                        if (bArchive)
                            sStart = childitem.getAttribute("month");
                        else {
                            // Start "0030" and end "0100" produce the label "00:30 - 01:00".
                            sStart = InsertColon(childitem.getAttribute("start"));
                            sStart = sStart + " - " + InsertColon(childitem.getAttribute("end"));
                        }

                        String[] sValues = new String[2];
                        sValues[0] = sStart;
                        sValues[1] = GetNodeValStr(childitem, "value");
                        vPeriod.add(sValues);
                    }
                    // The method returns after the first +Wa channel, so later channels are never
                    // read.
                    return sDay;
                }
            }

            return "";
        } catch (FileNotFoundException e) {
            PrintException("XmlParser ReadEnergyXml", "FileNotFoundException", e.getMessage());
            return "Ошибка. Файл " + sFileName + " не найден.";
        } catch (SAXException e) {
            PrintException("XmlParser ReadEnergyXml", "SAXException", e.getMessage());
            return "Ошибка. SAXException";
        } catch (IOException e) {
            PrintException("XmlParser ReadEnergyXml", "IOException", e.getMessage());
            return "Ошибка. IOException";
        }
    }

    /**
     * Puts a colon after the first two characters: "1230" becomes "12:30". The first occurrence of
     * a string's own prefix is always at index 0, so replaceFirst always edits the start. The
     * input must have at least two characters, or substring throws.
     */
    public String InsertColon(String sTime) {
        String sHours = sTime.substring(0, 2);
        return sTime.replaceFirst(sHours, sHours + ":");
    }

    /**
     * Writes the num attribute of the first event into sNumRange[0] and of the last event into
     * sNumRange[1]. With a single event both slots get the same number. At least one event must
     * exist, since item(0) is dereferenced. It returns an empty string on success.
     */
    public String GetEventsNum(String sFileName, String[] sNumRange, boolean bOpenFile) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return "Ошибка GetDocumentBuilder";

        try {
            Document doc;
            if (bOpenFile)
                doc = db.parse(new File(sFileName));
            else
                doc = db.parse(new InputSource(new ByteArrayInputStream(sFileName.getBytes("windows-1251"))));

            NodeList itemsList = doc.getElementsByTagName("event");
            if (itemsList == null)
                return "itemsList = null";
            
            int itemsCount = itemsList.getLength();
            
            Node itemNode = itemsList.item(0);
            Element item = (Element) itemNode;
            sNumRange[0] = (item.getAttribute("num"));
            
            itemNode = itemsList.item(itemsCount - 1);
            item = (Element) itemNode;
            sNumRange[1] = (item.getAttribute("num"));

            return "";
        } catch (FileNotFoundException e) {
            PrintException("XmlParser GetEventsNum", "FileNotFoundException", e.getMessage());
            return "Файл " + sFileName + " не найден.";
        } catch (SAXException e) {
            PrintException("XmlParser GetEventsNum", "SAXException", e.getMessage());
            return "SAXException";
        } catch (IOException e) {
            PrintException("XmlParser GetEventsNum", "IOException", e.getMessage());
            return "IOException";
        }
    }

    /**
     * Takes the timestamp of the last event in the file as the latest one. This relies on events
     * being stored in time order, which AddNewEvents (appending) and AddOldEvents (prepending)
     * keep. The file must contain at least one event.
     */
    public String GetMaxTimeFromFile(String sFileName, String[] sMaxTime) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return "Ошибка GetDocumentBuilder";

        try {
            Document doc = db.parse(new File(sFileName));

            NodeList itemsList = doc.getElementsByTagName("event");
            int itemsCount = itemsList.getLength();

            Node itemNode = itemsList.item(itemsCount - 1);
            Element item = (Element) itemNode;
            sMaxTime[0] = (item.getAttribute("timestamp"));

            return "";
        } catch (FileNotFoundException e) {
            PrintException("XmlParser GetMaxTimeFromFile", "FileNotFoundException", e.getMessage());
            return "Файл " + sFileName + " не найден.";
        } catch (SAXException e) {
            PrintException("XmlParser GetMaxTimeFromFile", "SAXException", e.getMessage());
            return "SAXException";
        } catch (IOException e) {
            PrintException("XmlParser GetMaxTimeFromFile", "IOException", e.getMessage());
            return "IOException";
        }
    }

    /**
     * Returns the number of events in sXml and, when there is at least one, puts the last event's
     * timestamp into sMaxTime[0]. Zero events, a missing builder or a parse failure return 0 and
     * leave sMaxTime untouched.
     */
    public int GetMaxTimeFromXml(String sXml, String[] sMaxTime) {
        int nItemsCount = 0;
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return nItemsCount;

        try {
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));

            if (doc == null)
                return nItemsCount;
            
            NodeList itemsList = doc.getElementsByTagName("event");
            nItemsCount = itemsList.getLength();
            if (nItemsCount > 0) {
                Node itemNode = itemsList.item(nItemsCount - 1);
                Element item = (Element)itemNode;
                if (item != null)
                    sMaxTime[0] = (item.getAttribute("timestamp"));
            }
            
            return nItemsCount;
        } catch (SAXException e) {
            PrintException("XmlParser GetMaxTimeFromXml", "SAXException", e.getMessage());
            return nItemsCount;
        } catch (IOException e) {
            PrintException("XmlParser GetMaxTimeFromXml", "IOException", e.getMessage());
            return nItemsCount;
        }
    }

        /**
         * Puts the timestamp of the first, and so earliest, event into sMinTime[0] and returns the
         * event count; the XML must contain at least one event.
         */
        public int GetMinTime(String sXml, String[] sMinTime) {
        int nItemsCount = 0;
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return nItemsCount;

        try {
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));

            NodeList itemsList = doc.getElementsByTagName("event");
            nItemsCount = itemsList.getLength();

            Node itemNode = itemsList.item(0);
            Element item = (Element)itemNode;
            sMinTime[0] = (item.getAttribute("timestamp"));
            
            return nItemsCount;
        } catch (SAXException e) {
            PrintException("XmlParser GetMinTime", "SAXException", e.getMessage());
            return nItemsCount;
        } catch (IOException e) {
            PrintException("XmlParser GetMinTime", "IOException", e.getMessage());
            return nItemsCount;
        }
    }

    public String GetCountMax(String sXml, String[] sCountMax) {
        // Setting "0" first means every early return, including the one for empty input, leaves a
        // defined value.
        sCountMax[0] = "0";
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return "Ошибка GetDocumentBuilder";
        
        if (sXml.isEmpty())
            return "";
        
        try {
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
            
            NodeList itemsList = doc.getElementsByTagName("osc");
            Node itemNode = itemsList.item(0);
            Element item = (Element)itemNode;
            // getAttribute returns an empty string when the first osc element has no countMax, so
            // that result differs from the "0" default.
            sCountMax[0] = (item.getAttribute("countMax"));

            return "";
        } catch (SAXException e) {
            PrintException("XmlParser GetCountMax", "SAXException", e.getMessage());
            return "SAXException";
        } catch (IOException e) {
            PrintException("XmlParser GetCountMax", "IOException", e.getMessage());
            return "IOException";
        }
    }
    
    /**
     * Appends to the journal file only the events in sXml that are newer than the file's last
     * entry. The highest existing number is taken from the last event in the file, so with a last
     * num of 40, incoming events 39 to 42 add just 41 and 42. New events go under the file's first
     * measuringtool. The file is rewritten even when nothing was added.
     */
    public void AddNewEvents(String sFileName, String sXml) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return;
        try {
            Document doc = db.parse(new File(sFileName));

            NodeList itemsList = doc.getElementsByTagName("event");

            int itemsCount = itemsList.getLength();
            Node itemNode = itemsList.item(itemsCount - 1);
            Element item = (Element) itemNode;

            int nMaxNum = Integer.parseInt(item.getAttribute("num"));

            Document docNew = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
            NodeList itemsListMes = doc.getElementsByTagName("measuringtool");
            if (itemsListMes != null) {
                NodeList itemsListNew = docNew.getElementsByTagName("event");
                if (itemsListNew != null) {
                    int itemsCountNew = itemsListNew.getLength();
                    for (int i = 0; i < itemsCountNew; i++) {
                        Node itemNodeNew = itemsListNew.item(i);
                        Element itemNew = (Element) itemNodeNew;
                        int nNum = Integer.parseInt(itemNew.getAttribute("num"));
                        if (nNum > nMaxNum) {
                            if (docNew != null) {
                                // importNode on docNew makes a deep copy still owned by docNew,
                                // and adoptNode moves that copy to doc. A node owned by another
                                // document cannot be appended directly under the DOM rules.
                                itemsListMes.item(0).appendChild(doc.adoptNode(docNew.importNode(itemNodeNew, true)));
                            }
                        }
                    }

                    SaveXmlFile(doc, sFileName);
                }
            }
        } catch (FileNotFoundException e) {
            PrintException("XmlParser AddNewEvents", "FileNotFoundException", e.getMessage());
        } catch (SAXException e) {
            PrintException("XmlParser AddNewEvents", "SAXException", e.getMessage());
        } catch (IOException e) {
            PrintException("XmlParser AddNewEvents", "IOException", e.getMessage());
        }
    }

    /**
     * Begins a journal build by parsing sXml into docOldXml. On parse failure the exception is
     * reported and docOldXml keeps its previous value.
     */
    public void CreateOldEventsDoc(String sXml) {
        dbOldXml = GetDocumentBuilder();
        if (dbOldXml == null)
            return;

        try {
            docOldXml = dbOldXml.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
        } catch (SAXException e) {
            PrintException("XmlParser CreateOldEventsDoc", "SAXException", e.getMessage());
        } catch (IOException e) {
            PrintException("XmlParser CreateOldEventsDoc", "IOException", e.getMessage());
        }
    }

    /**
     * Places all events from sXml at the front of docOldXml's first measuringtool, keeping their
     * order. Walking backwards and inserting each before the current first child works like this:
     * incoming e1, e2, e3 are inserted as e3, then e2, then e1, which gives e1, e2, e3 followed by
     * the older content. It returns an empty string on success.
     */
    public String AddOldEvents(String sXml) {
        if (docOldXml == null)
            return "docOldXml = null";
        
        try {
            // dbOldXml is non-null here because it is set together with docOldXml, which was
            // checked above.
            Document docNew = dbOldXml.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
            NodeList itemsListMes = docOldXml.getElementsByTagName("measuringtool");
            if (itemsListMes != null) {
                NodeList itemsListNew = docNew.getElementsByTagName("event");
                int itemsCountNew = itemsListNew.getLength();
                for (int i = itemsCountNew - 1; i >= 0; i--) {
                    Node itemNodeNew = itemsListNew.item(i);
                    itemsListMes.item(0).insertBefore(docOldXml.adoptNode(docNew.importNode(itemNodeNew, true)), itemsListMes.item(0).getFirstChild());
                }
            }
            return "";
        } catch (SAXException e) {
            PrintException("XmlParser AddOldEvents", "SAXException", e.getMessage());
            return "SAXException";
        } catch (IOException e) {
            PrintException("XmlParser AddOldEvents", "IOException", e.getMessage());
            return "IOException";
        }
    }

    /**
     * Writes the merged journal and ends the build. Once both fields are cleared, AddOldEvents
     * fails until CreateOldEventsDoc is called again.
     */
    public void SaveOldEventsDoc(String sFileName) {
        if (docOldXml == null)
            return;

        SaveXmlFile(docOldXml, sFileName);
        docOldXml = null;
        dbOldXml = null;
    }

    /**
     * Returns the first child value of the first descendant named sNodeName and echoes it to the
     * console. A null parent or missing element gives an empty string, but a found element must
     * have a child.
     */
    public String GetNodeValue(Element ParentNode, String sNodeName) {
        String sValue = "";
        if (ParentNode != null) {
            Node node = ParentNode.getElementsByTagName(sNodeName).item(0);
            if (node != null) {
                sValue = node.getFirstChild().getNodeValue();
                System.out.println(sNodeName + ": " + sValue);
            }
        }
        return sValue;
    }

    /**
     * Returns the first child value of the first descendant with the tag. A missing or childless
     * element gives an empty string. If that first child is an element rather than text, the DOM
     * returns null for its value.
     */
    protected String GetNodeValStr(Element item, String sTagName) {
        Node nd = item.getElementsByTagName(sTagName).item(0);
        if (nd != null && nd.getFirstChild() != null)
            return nd.getFirstChild().getNodeValue();
        return "";
    }

    /**
     * Works on the raw text rather than the DOM: it takes the text between the first <sParamName>
     * and </sParamName>, reads it as nanoseconds and converts it with
     * DateTimeClass.GetDateFromNanos for nTimeZone. It returns the date as year.MM.dd and writes
     * two time stamps for the same instant into sOscViewDateTime[0] and [1]. Non-numeric content
     * is reported and yields an empty string.
     */
    public String GetTimeBegin(String sXml, String sParamName, String[] sOscViewDateTime, int nTimeZone) {        
        String sParam = "";
        if (sXml.isEmpty())
            return sParam;

        String sBegTag = "<" + sParamName + ">", sEndTag = "</" + sParamName + ">";
        int nBegPos = sXml.indexOf(sBegTag) + sBegTag.length(), nEndPos = sXml.indexOf(sEndTag);
        if (nBegPos != -1 && nEndPos > nBegPos) {
            sParam = sXml.substring(nBegPos, nEndPos);

            long nTimeStart = 0;
            try {
                nTimeStart = Long.parseLong(sParam);
            } catch (NumberFormatException e) {
                PrintException("GetTimeBegin", "NumberFormatException", e.getMessage());
                return "";
            }

            Calendar calTimeBegin = DateTimeClass.GetDateFromNanos(nTimeStart, nTimeZone);
            // Calendar.MONTH counts from zero, hence the +1 in every format here.
            sParam = String.format("%d.%02d.%02d", calTimeBegin.get(Calendar.YEAR), calTimeBegin.get(Calendar.MONTH) + 1, calTimeBegin.get(Calendar.DAY_OF_MONTH));
            // Slot 0 uses the compact form yyyyMMdd_HH.mm.ss.SSS, while slot 1 uses dots between
            // the date fields: yyyy.MM.dd_HH.mm.ss.SSS.
            sOscViewDateTime[0] = String.format("%d%02d%02d_%02d.%02d.%02d.%03d", calTimeBegin.get(Calendar.YEAR), calTimeBegin.get(Calendar.MONTH) + 1, calTimeBegin.get(Calendar.DAY_OF_MONTH),
                    calTimeBegin.get(Calendar.HOUR_OF_DAY), calTimeBegin.get(Calendar.MINUTE), calTimeBegin.get(Calendar.SECOND), calTimeBegin.get(Calendar.MILLISECOND));
            sOscViewDateTime[1] = String.format("%d.%02d.%02d_%02d.%02d.%02d.%03d", calTimeBegin.get(Calendar.YEAR), calTimeBegin.get(Calendar.MONTH) + 1, calTimeBegin.get(Calendar.DAY_OF_MONTH),
                    calTimeBegin.get(Calendar.HOUR_OF_DAY), calTimeBegin.get(Calendar.MINUTE), calTimeBegin.get(Calendar.SECOND), calTimeBegin.get(Calendar.MILLISECOND));
        }
        return sParam;
    }

    /**
     * Turns each event into the row [type, num, timestamp, name, params]. It reads the file when
     * sFileName is non-empty and sXml otherwise. Rows are appended to vJournalData, and parse
     * failures are only reported.
     */
    public void ParseJournal(Vector<String[]> vJournalData, String sXml, String sFileName) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return;

        try {
            Document doc;
            if (!sFileName.isEmpty())
                doc = db.parse(new File(sFileName));
            else
                doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
            if (doc == null) {
                System.out.println("doc = null");
                return;
            }

            NodeList itemsList = doc.getElementsByTagName("event");
            int itemsCount = itemsList.getLength();
            for (int i = 0; i < itemsCount; i++) {
                Node itemNode = itemsList.item(i);
                Element item = (Element) itemNode;

                if (item != null) {
                    // sParam[4] stays null for an event without param elements, so consumers of
                    // the row must allow that.
                    String[] sParam = new String[5];
                    sParam[0] = item.getAttribute("type");
                    sParam[1] = item.getAttribute("num");
                    sParam[2] = item.getAttribute("timestamp");
                    sParam[3] = GetNodeValStr(item, "name");

                    // getElementsByTagName includes nested descendants, so param elements at any
                    // depth inside the event are joined.
                    NodeList iParamsList = item.getElementsByTagName("param");
                    int iParamsCount = iParamsList.getLength();
                    for (int j = 0; j < iParamsCount; j++) {
                        Node iParamNode = iParamsList.item(j);
                        Element param = (Element) iParamNode;
                        if (param != null) {
                            // The first parameter starts the text and later ones are appended
                            // after ", ": a p1 holding 5 and an empty p2 give "p1=5, p2=".
                            if (j == 0) {
                                if (iParamNode.getFirstChild() != null)
                                    sParam[4] = param.getAttribute("name") + "=" + iParamNode.getFirstChild().getNodeValue();
                                else
                                    sParam[4] = param.getAttribute("name") + "=";
                            }
                            else {
                                if (iParamNode.getFirstChild() != null)
                                    sParam[4] += ", " + param.getAttribute("name") + "=" + iParamNode.getFirstChild().getNodeValue();
                                else
                                    sParam[4] += ", " + param.getAttribute("name") + "=";
                            }
                        }
                    }
                    vJournalData.add(sParam);
                }
            }
        } catch (SAXException e) {
            PrintException("XmlParser ParseJournal", "SAXException", e.getMessage());
        } catch (IOException e) {
            PrintException("XmlParser ParseJournal", "IOException", e.getMessage());
        }
    }

    /**
     * Finds the first encoding="..." in the raw text and returns the name between the quotes.
     * "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" gives "UTF-8". A missing or unterminated value
     * falls back to windows-1251, and a single-quoted declaration is not recognised.
     */
    public String GetEncoding(String sXml) {
        final String pattern = "encoding=\"";
        int i = sXml.indexOf(pattern);
        if (i < 0)
            return "windows-1251";

        i = i + pattern.length();
        int j = sXml.indexOf('"', i);
        if (j < 0)
            return "windows-1251";

        return sXml.substring(i, j);
    }

    /**
     * Encodes the string with its own declared encoding, so the bytes match what the parser
     * expects. It returns the first non-empty dur attribute found on a DbModify element, or an
     * empty string if there is none. An unsupported encoding name throws
     * UnsupportedEncodingException, which is reported through the IOException branch.
     */
    public String ReadCfgXml(String sXml) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return "Ошибка GetDocumentBuilder";

        try {
            String enc = GetEncoding(sXml);
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes(enc))));
            NodeList itemsList = doc.getElementsByTagName("DbModify");
            int itemsCount = itemsList.getLength();
            for (int i = 0; i < itemsCount; i++) {
                Node itemNode = itemsList.item(i);
                Element item = (Element)itemNode;

                if (item != null) {
                    String sPeriod = item.getAttribute("dur");
                    if (!sPeriod.isEmpty())
                        return sPeriod;
                }
            }
            return "";
        } catch (SAXException e) {
            PrintException("XmlParser ReadCfgXml", "SAXException", e.getMessage());
            return "Ошибка SAXException";
        } catch (IOException e) {            
            PrintException("XmlParser ReadCfgXml", "IOException", e.getMessage());
            return "Ошибка IOException";
        }
    }

    /**
     * Fills eMail from the mail settings file: global options first, then one MailParam per fully
     * specified entry. It returns true when the file parsed and false on any reported exception.
     */
    public boolean ReadMailXml(Mail eMail, String sFileName) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return false;
        
        try {
            Document doc = db.parse(new File(sFileName));
            
            Element elm = (Element) doc.getFirstChild();
            eMail.nMaxFilesCount = GetIntegerValue(elm, "FilesCount", 30);
            eMail.bSendAllReports = GetBoolValue(elm, "SendAllReports");
            eMail.bSendPowerConsumption = GetBoolValue(elm, "SendPowerConsumption");
            eMail.bSendQualityStat = GetBoolValue(elm, "SendQualityStat");

            String sSendTime = GetNodeValStr(elm, "SendTime");
            // "07:30" sets hours 7 and minutes 30. Without a colon both fields keep whatever value
            // they had before.
            int nPos = sSendTime.indexOf(':');
            if (nPos > -1) {
                eMail.nSendTimeHours = Integer.parseInt(sSendTime.substring(0, nPos));
                eMail.nSendTimeMins = Integer.parseInt(sSendTime.substring(nPos + 1, sSendTime.length()));
            }
            
            NodeList itemsList = doc.getElementsByTagName("MailParam");
            int itemsCount = itemsList.getLength();
            for (int i = 0; i < itemsCount; i++) {
                Node itemNode = itemsList.item(i);
                Element item = (Element) itemNode;
                if (item != null) {
                    // An entry is kept only if all eight fields from SmtpHost to MailAddress are
                    // non-empty; the first empty one skips the whole entry.
                    String sSmtpHost = GetNodeValStr(item, "SmtpHost");
                    if (sSmtpHost.isEmpty())
                        continue;
                    String sSmtpPort = GetNodeValStr(item, "SmtpPort");
                    if (sSmtpPort.isEmpty())
                        continue;
                    String sPop3Host = GetNodeValStr(item, "Pop3Host");
                    if (sPop3Host.isEmpty())
                        continue;
                    String sPop3Port = GetNodeValStr(item, "Pop3Port");
                    if (sPop3Port.isEmpty())
                        continue;
                    String sUsername = GetNodeValStr(item, "Username");
                    if (sUsername.isEmpty())
                        continue;
                    String sPassword = GetNodeValStr(item, "Password");
                    if (sPassword.isEmpty())
                        continue;
                    String sFromAdr = GetNodeValStr(item, "FromAdr");
                    if (sFromAdr.isEmpty())
                        continue;
                    String sMailAddress = GetNodeValStr(item, "MailAddress");
                    if (sMailAddress.isEmpty())
                        continue;
                    
                    MailParam mp = new MailParam();
                    mp.sSmtpHost = sSmtpHost;
                    mp.sSmtpPort = sSmtpPort;
                    mp.sPop3Host = sPop3Host;
                    mp.sPop3Port = sPop3Port;
                    mp.sUserName = sUsername;
                    mp.sPassword = sPassword;
                    mp.sFromAdr = sFromAdr;
                    mp.sMailAddress = sMailAddress;
                    // SSL and CertPath are optional: a missing SSL gives false and a missing
                    // CertPath gives an empty string.
                    mp.bSsl = GetBoolValue(item, "SSL");
                    mp.sCertPath = GetNodeValStr(item, "CertPath");
                    
                    eMail.vMailParams.add(mp);
                }
            }

        } catch (FileNotFoundException e) {
            PrintException("XmlParser ReadMailXml", "FileNotFoundException", e.getMessage());
            return false;
        } catch (SAXException e) {
            PrintException("XmlParser ReadMailXml", "SAXException", e.getMessage());
            return false;
        } catch (IOException e) {
            PrintException("XmlParser ReadMailXml", "IOException", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Only "Yes" in any letter case counts as true. A missing element gives false, but an element
     * that is present must have a child node.
     */
    private boolean GetBoolValue(Element item, String sTagName) {
        boolean bNodeValue = false;
        Node CurNode = item.getElementsByTagName(sTagName).item(0);
        if (CurNode != null) {
            String sValue = CurNode.getFirstChild().getNodeValue();
            if (sValue.compareToIgnoreCase("Yes") == 0)
                bNodeValue = true;
        }
        return bNodeValue;
    }

    /**
     * The default is returned when the element is missing or empty. Present text must parse as an
     * integer, otherwise NumberFormatException reaches the caller.
     */
    private int GetIntegerValue(Element elm, String sTagName, int nDefaultValue) {
        Node nd = elm.getElementsByTagName(sTagName).item(0);
        if (nd != null && nd.getFirstChild() != null)
            nDefaultValue = Integer.parseInt(nd.getFirstChild().getNodeValue());
        return nDefaultValue;
    }

    /**
     * Passes the part of the file name before the first "_" to DateTimeClass.GetReportTime. A name
     * with no underscore, or one that begins with it, gives an empty string.
     */
    public String GetDate(String sFileName) {
        String sName = "";
        int nPos = sFileName.indexOf("_");
        if (nPos > 0) {
            sName = sFileName.substring(0, nPos);
            sName = DateTimeClass.GetReportTime(sName);
        }
        return sName;
    }

    /**
     * Writes the document indented and declared as Windows-1251; the path string is handed to
     * StreamResult as its system identifier. Transform errors are only reported, so callers cannot
     * tell whether the file was written.
     */
    protected void SaveXmlFile(Document doc, String sFileListPath) {
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "Windows-1251");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(sFileListPath);
            transformer.transform(source, result);
        } catch (TransformerException e) {
            PrintException("XmlParser SaveXmlFile", "TransformerException", e.getMessage());
        }
    }

    /**
     * Reads device configuration text and returns the TimeZone value under RealTime, or -1 when it
     * is absent or parsing fails. It also fills the archive vectors, sets bLoaDuty[1] to true when
     * Passport has a VTNParams child, and sets bLoaDuty[0] to false when LoadDutySchedule has
     * off="0". The flags are never set the other way, so the caller initialises both slots.
     */
    public int ReadConfigXml(Vector<String> vArchNames, Vector<String> vArchiv, Vector<String> vArcNames, String sXml, boolean[] bLoaDuty) {
        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return -1;
        
        if (sXml.isEmpty())
            return -1;

        int nTimeZone = -1;
        try {
            // Text not starting with "<" loses exactly three leading characters, so at most three
            // characters may come before the markup.
            if (!sXml.startsWith("<"))
                sXml = sXml.substring(3, sXml.length());
            
            String enc = GetEncoding(sXml);

            Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes(enc))));

            // Archive collection is skipped entirely when any of the three vectors is null; the
            // time zone and flags are still read.
            if (vArchNames != null && vArchiv != null && vArcNames != null) {
                NodeList itemsList = doc.getElementsByTagName("Archiv");
                if (itemsList != null) {
                    int itemsCount = itemsList.getLength();
                    for (int i = 0; i < itemsCount; i++) {
                        Node itemNode = itemsList.item(i);
                        Element item = (Element) itemNode;

                        if (item.hasAttribute("prm_desc")) {
                            String sName = GetNodeValStr(item, "ChannelData");
                            // An empty vArchNames accepts every Archiv element. With vArchNames
                            // [A], a ChannelData of A is kept and B is skipped. vArchiv and
                            // vArcNames grow together, so matching indices describe the same
                            // archive.
                            if (vArchNames.size() == 0 || vArchNames.contains(sName)) {
                                vArchiv.add(item.getAttribute("prm_desc"));
                                vArcNames.add(GetNodeValStr(item, "ChannelData"));
                            }
                        }
                    }
                }
            }

            NodeList itemsList = doc.getElementsByTagName("RealTime");
            if (itemsList.getLength() > 0) {
                Node itemNode = itemsList.item(0);
                Element item = (Element)itemNode;
                nTimeZone = GetIntegerValue(item, "TimeZone", -1);
            }
            
            itemsList = doc.getElementsByTagName("Passport");
            if (itemsList.getLength() > 0) {
                Node itemNode = itemsList.item(0);
                Element item = (Element)itemNode;
                NodeList list = item.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node child = list.item(i);
                    // Uses the same text-node-then-sibling walk as GetReceiveGroups, but compares
                    // element names rather than their text, and stops at the first VTNParams.
                    if (child.getNodeType() == Node.TEXT_NODE && child.getNextSibling() != null) {
                        String sNodeName = child.getNextSibling().getNodeName();
                        if (sNodeName.compareToIgnoreCase("VTNParams") == 0) {
                            bLoaDuty[1] = true;
                            break;
                        }
                    }
                }
            }

            itemsList = doc.getElementsByTagName("LoadDutySchedule");
            if (itemsList.getLength() > 0 && itemsList.item(0).hasAttributes()) {
                Element item = (Element) itemsList.item(0);
                String sLoaDuty = item.getAttribute("off");
                if (sLoaDuty.compareToIgnoreCase("0") == 0)
                    bLoaDuty[0] = false;
            }

        } catch (SAXException e) {
            PrintException("XmlParser ReadConfigXml", "SAXException", e.getMessage());
        } catch (IOException e) {
            PrintException("XmlParser ReadConfigXml", "IOException", e.getMessage());
        }
        return nTimeZone;
    }

    /**
     * Checks only files whose name contains "80020_", and returns true when the timestamp text
     * contains the day text. For example, a timestamp of the form yyyyMMddHHmmss matches a day
     * written as yyyyMMdd. A missing timestamp stays "0".
     */
    public boolean ReadEnergyXml(String sFileName) {
        if (!sFileName.contains("80020_"))
            return false;

        DocumentBuilder db = GetDocumentBuilder();
        if (db == null)
            return false;
        
        try {
            Document doc = db.parse(new File(sFileName));
            
            String sTimestamp = "0";
            Element elm = (Element) doc.getFirstChild();
            Node nd = elm.getElementsByTagName("timestamp").item(0);
            if (nd != null)
                sTimestamp = nd.getFirstChild().getNodeValue();
            
            String sDay = "";
            nd = elm.getElementsByTagName("day").item(0);
            if (nd != null)
                sDay = nd.getFirstChild().getNodeValue();
            
            return sTimestamp.contains(sDay);

        } catch (FileNotFoundException e) {
            System.out.println("Файл " + sFileName + " не найден.");
            PrintException("XmlParser ReadEnergyXml", "FileNotFoundException", e.getMessage());
            return false;
        } catch (SAXException e) {
            PrintException("XmlParser ReadEnergyXml", "SAXException", e.getMessage());
            return false;
        } catch (IOException e) {
            PrintException("XmlParser ReadEnergyXml", "IOException", e.getMessage());
            return false;
        }
    }
    
    /**
     * Forwards an exception report to the window if one was supplied; otherwise nothing is
     * printed.
     */
    protected void PrintException(String FunctionName, String sException, String sDescription) {
        if (wnd != null)
            wnd.PrintException(FunctionName, sException, sDescription);
    }
}
