/*
 * Builds the file and folder paths the program uses, all under the working directory read in the
 * constructor. Device folders follow the pattern dir/voltage/connection (address without
 * port)/subfolder. The Create methods make such a folder with mkdirs and return its path whether
 * or not creation succeeded. The directory is kept in a static field, so the static
 * GetMailFilesPath gives a real path only after some instance has been constructed.
 */
package Accessory;

import java.io.File;

public class ProgramFolders {
    /**
     * Static but assigned by every constructor call, so all instances share the last value read.
     */
    private static String sProgDir;     // Путь к каталогу с программой

    public ProgramFolders() {
        sProgDir = System.getProperty("user.dir");
    }

    public String GetProgDir() { return sProgDir; }

    /**
     * Colons become underscores so a host:port address can be part of a file name; for example,
     * host:502 gives SybeRia_host_502.log.
     */
    public String GetLogPath(String sIpAdr) {
        sIpAdr = sIpAdr.replace(":", "_");
        return sProgDir + "/SybeRia_" + sIpAdr + ".log";
    }

    /**
     * Unlike GetLogPath, the address is used as given, including any colon.
     */
    public String GetErrLogPath(String sIpAdr) { return sProgDir + "/ReportReceiverErrorsMt_" + sIpAdr + ".log"; }

    public String GetReportXmlPath() { return sProgDir + "/Report.xml"; }

    public String GetParamXmlPath() {
        return sProgDir + "/ParamDb.xml";
    }

    public String GetFilesListPath() {
        return sProgDir + "/FilesList.xml";
    }

    public String GetEventsJournalDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")" + "/Журнал событий";
    }

    public String GetEnergyDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")" + "/Энергия";
    }

    public String GetReportsDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")" + "/ПИ ПКЭ";
    }

    public String CreateReportsDir(String sDeviceAdr, String sStationVoltage, String sConnectionName) {
        String sPath = GetReportsDir(sDeviceAdr, sStationVoltage, sConnectionName);
        File directory = new File(sPath);
        directory.mkdirs();
        return sPath;
    }

    public String GetSumRepDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")" + "/Суммарные показатели";
    }

    public String CreateSumRepDir(String sDeviceAdr, String sStationVoltage, String sConnectionName) {
        String sPath = GetSumRepDir(sDeviceAdr, sStationVoltage, sConnectionName);
        File directory = new File(sPath);
        directory.mkdirs();
        return sPath;
    }

    public String GetWaveformsDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")";
    }

    public String GetArchiveDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")" + "/Архивы";
    }

    /**
     * sArchName is concatenated directly onto the Архивы folder path with no separator added
     * between them.
     */
    public String CreateArchiveDir(String sDeviceAdr, String sStationVoltage, String sConnectionName, String sArchName) {
        String sPath = GetArchiveDir(sDeviceAdr, sStationVoltage, sConnectionName) + sArchName;
        File directory = new File(sPath);
        directory.mkdirs();
        return sPath;
    }

    /**
     * Takes an already built base path and nests Осциллограммы/sDateBegin under it, creating every
     * missing level.
     */
    public String CreateWaveformDir(String sPath, String sDateBegin) {
        String sFullPath = String.format("%s/Осциллограммы/%s", sPath, sDateBegin);
        File directory = new File(sFullPath);
        directory.mkdirs();
        return sFullPath;
    }

    public String GetCurDataDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")" + "/Текущие значения";
    }

    public String CreateCurDataDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        String sPath = GetCurDataDir(sIpAdr, sStationVoltage, sConnectionName);
        File directory = new File(sPath);
        directory.mkdirs();
        return sPath;
    }

    /**
     * Cuts at the first colon, so host:502 becomes host. A string without a colon is returned
     * unchanged, and a null argument throws.
     */
    private String RemovePort(String sIpAddress) {
        String sAdr = sIpAddress;
        if (sIpAddress.contains(":")) {
            int nPos = sIpAddress.indexOf(":");
            sAdr = sIpAddress.substring(0, nPos);
        }
        return sAdr;
    }
    public static String GetMailFilesPath() { return sProgDir + "/MailFiles.txt"; }

    /**
     * Inserts the number before the last dot; for example, rep.xml with 2 gives rep.2.xml. With no
     * dot the path comes back unchanged and the number is dropped. The last dot is searched in the
     * whole path, not only in the file name.
     */
    public static String GetFileName(String sFullPath, int nFileNum) {
        String sPath = sFullPath;

        int nPos = sFullPath.lastIndexOf(".");
        if (nPos != -1) {
            String sExt = sFullPath.substring(nPos);
            sPath = sFullPath.substring(0, nPos);
            String sNewExt = String.format(".%d%s", nFileNum, sExt);
            sPath = sPath + sNewExt;
        }
        return sPath;
    }
}
