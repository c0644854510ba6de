package OpenXml;

import Device.BinomRep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Упаковка файлов осциллограммы в архив OSCView (.oscx).
 */
public class ZipFile {

    /**
     * Упаковывает заданные файлы папки в архив в той же папке.
     * 
     * @param wnd окно для сообщений
     * @param vFilesList имена файлов
     * @param sPath папка с файлами
     * @param sZipName имя архива
     */
    public static void MakeOscView(BinomRep wnd, Vector<String> vFilesList, String sPath, String sZipName) {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sPath + "/" + sZipName))) {
            for (String sName : vFilesList) {
                File fl = new File(sPath + "/" + sName);
                if (!fl.isFile())
                    continue;
                zip.putNextEntry(new ZipEntry(sName));
                zip.write(Files.readAllBytes(fl.toPath()));
                zip.closeEntry();
            }
        } catch (IOException e) {
            wnd.AddInformation("Ошибка создания файла: " + sZipName + " " + e.getMessage());
        }
    }
}
