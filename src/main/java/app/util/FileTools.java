/*
 * Resolves where the app keeps its files and provides the file operations used on them. Most
 * directory getters prefer the app-specific external files directory and fall back to the internal
 * files directory when getExternalFilesDir returns null; a few always use internal storage, and
 * only some create the folder before returning. The picture path runs saveBase64Png, then
 * writeBase64File, which decodes and writes the bytes, then compressImage, which re-encodes that
 * same file in place. The other helpers cover copying, recursive deletion, cache clearing, Base64
 * export, MIME lookup and safe file names; no state is kept between calls.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import app.log.LogReporter;
import app.prefs.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class FileTools {
    /**
     * Always under the internal files directory; logoReducido true adds the _min suffix, giving
     * <filesDir>/Pictures/qmb_logo_min.png. Only the string is built; the file is not checked.
     */
    public static String getLogoPath(Context c, boolean logoReducido) {
        String fileName = "qmb_logo";
        if (logoReducido) fileName += "_min";
        return c.getFilesDir()+"/Pictures/"+fileName+".png";
    }

    public static String getLogsDir(Context c) {
        return c.getFilesDir() + "/Logs/";
    }

    /**
     * Returns the path without creating the folder. getExternalFilesDir is null when shared
     * storage is unavailable, and only then is the internal files directory used.
     */
    public static String getWorkerDir(Context c) {
        File externalFilesDir = c.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            return externalFilesDir.getPath() + "/Worker/";
        } else {
            return c.getFilesDir() + "/Worker/";
        }
    }

    /**
     * Keys "interno" and "externo" both resolve to the AppSettings external path, "sd" to the SD
     * path with a lowercase "worker" folder, and any other key leaves path null. A null storage
     * throws NullPointerException from the string switch.
     */
    @Deprecated
    public static String getWorkerDirForStorage(Context c, String storage) {
        String path = null;
        AppSettings appSettings = AppSettings.getInstance(c);

        switch (storage) {
            case "interno":
            case "externo":
                path = appSettings.getExternalPath()+"/Worker/";
                break;
            case "sd":
                path = appSettings.getSdPath()+"/worker/";
                break;
        }

        return path;
    }

    /**
     * Always internal, unlike getWorkerDir, so signatures and other worker files can sit under
     * different roots; the folder is not created.
     */
    public static String getWorkerSignaturesDir(Context c) {
        return c.getFilesDir() + "/Worker/signatures/";
    }

    /**
     * Same external-or-internal choice as getWorkerDir, but the Temp folder is created before the
     * path is returned.
     */
    public static String getTempDir(Context c) {
        File externalFilesDir = c.getExternalFilesDir(null);
        String tempDirPath;
        if (externalFilesDir != null) {
            tempDirPath = externalFilesDir.getPath() + "/Temp/";
        } else {
            tempDirPath = c.getFilesDir() + "/Temp/";

        }

        File sDir = new File(tempDirPath);
        if (!sDir.exists()) {
            sDir.mkdirs();
        }

        return tempDirPath;
    }

    /**
     * Lines are joined without separators because readLine drops line terminators, so a file
     * holding "a" and "b" on two lines gives "ab". Any IOException, including a missing file,
     * returns null; an empty file gives an empty string.
     */
    public static String readFileText(File jsonFile) {
        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(jsonFile))) {
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and the mark, like
     * any other non-alphanumeric character, becomes "_": "Café 1" becomes "Cafe" plus mark plus "
     * 1", then "Cafe__1", then "cafe__1".
     */
    public static String toSafeFileName(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^a-zA-Z0-9]", "_").toLowerCase();
    }

    /**
     * pathImagenes is joined to nombreArchivo without a separator here, while writeBase64File
     * inserts "/" itself, so pathImagenes needs a trailing slash for compressImage to find the
     * written file. The result reports only the write; a failed recompression still returns true.
     */
    public static boolean saveBase64Png(String base64Data, String pathImagenes, String nombreArchivo) {
        boolean success = false;

        if (pathImagenes != null) {
            success = writeBase64File(base64Data, pathImagenes, nombreArchivo);

            if (success) {
                final String nombreArchivoPng = pathImagenes + nombreArchivo;
                compressImage(nombreArchivoPng, ".png", 1, null);
            }
        }
        return success;
    }

    /**
     * Creates the folder if needed, decodes with Base64.DEFAULT and overwrites any file of the
     * same name. Invalid Base64 makes decode throw IllegalArgumentException, which the catch turns
     * into false, as with write errors; a null path also gives false.
     */
    public static boolean writeBase64File(String base64Data, String path, String nombreArchivo) {
        boolean success = false;

        if (path!=null) {
            File sDir = new File(path);
            if (!sDir.exists()) {
                sDir.mkdirs();
            }
            try {
                byte[] imageBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);

                try (FileOutputStream fos = new FileOutputStream(sDir.getPath() + "/" + nombreArchivo)) {
                    fos.write(imageBytes);
                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Borra recursivamente los caches y archivos de la aplicación.
     */
    public static void clearAppCaches(Context c) {
        // deleteRecursively also deletes each root it is given, so the files and cache directories
        // themselves are passed to delete along with everything under them, including the logs,
        // logo and internal signature folders built by this class.
        try {
            deleteRecursively(c.getFilesDir());
            deleteRecursively(c.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Borra los archivos de las imágenes de los artículos y sus versiones minimizadas.
     */
    public static void clearAllCaches(Context context) {
        // The two caches can live on different roots: item pictures may be on external storage,
        // while the minimized copies are always under the internal files directory.
        clearItemCache(context);
        clearMinItemCache(context);
    }

    /**
     * Borra el caché de las imagenes de los artículos.
     */
    public static void clearItemCache(Context context) {
        File dir = null;
        String item_dir = FileTools.getItemsPicturesDir(context);

        if (item_dir != null) {
            dir = new File(item_dir);
        }

        // Borra los archivos.
        if (dir != null && dir.listFiles()!=null) {
            try {
                // Only plain files are removed; subfolders stay, such as min/ when the items
                // folder falls back to internal storage, which clearMinItemCache then handles.
                for (File imgFile : dir.listFiles()) {
                    if (!imgFile.isDirectory()) {
                        imgFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Borra las imágenes del directorio de caché.
        deleteRecursively(new File(context.getCacheDir() + "/img/"));
    }

    /**
     * Borra el caché de las imagenes minimizadas de los artículos.
     */
    public static void clearMinItemCache(Context context) {
        // Removes the min folder itself as well as its contents; a missing folder just makes
        // delete return false.
        File item_min_dir = new File(getMinItemsDir(context));

        try {
            deleteRecursively(item_min_dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compresión del archivo de imagen.
     * @param inputFilePath La ruta donde se encuentra la imagen a comprimir.
     * @param format El formato del archivo de salida.
     * @param sampleSize El tamaño de la muestra de la imagen de salida.
     * @param outputFilePath La ruta del archivo de salida; si es null se sobrescribe la imagen de entrada.
     * @return El archivo de salida, o null si no existe o no se pudo generar.
     */
    public static File compressImage(String inputFilePath, String format, int sampleSize, String outputFilePath) {
        // inSampleSize above 1 makes the decoder return a downscaled bitmap, for example 2 gives
        // half the width and height; 1 keeps full size. A missing or undecodable input returns
        // null before any output file is touched.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        Bitmap bm = BitmapFactory.decodeFile(inputFilePath, options);
        if (bm == null) return null;

        //Asignación del archivo de salida.
        File f;

        // With an explicit output, parent folders and an empty file are created first; if creation
        // fails, the f.exists check below returns null.
        if (outputFilePath!=null) {
            f = new File(outputFilePath);

            if (f.getParent()!=null) {
                File dir = new File(f.getParent());
                if (!dir.isDirectory()) dir.mkdirs();
            }

            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Without an output path the input file is overwritten, which works because the whole
            // bitmap is already decoded in memory.
            f = new File(inputFilePath);
        }


        if (f.exists()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Only ".png" selects PNG; any other format string, such as ".jpg", produces JPEG. PNG
            // is lossless and ignores the quality value of 90.
            if (format.equals(".png")) {
                bm.compress(Bitmap.CompressFormat.PNG, 90, bos);
            } else {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            }
            byte[] bitmapdata = bos.toByteArray();

            // The image is encoded into memory first and written in one call; on a write error
            // null is returned and the target may be left partly written.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bitmapdata);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return f;
        }

        return null;
    }

    /**
     * Copia el archivo indicado en el path de entrada al path de destino.
     */
    public static boolean copyFile(File inputFile, File destFile) {
        //Asegura la ruta del archivo destino.
        File dir = new File(destFile.getParent());
        if (!dir.isDirectory()) dir.mkdirs();

        // si es un directorio, no copia
        if (inputFile.isDirectory()) {
            // A directory is not copied: only an empty destination directory is created and true
            // is returned.
            destFile.mkdirs();
            return true;
        }

        //Streams de salida y entrada.
        try (InputStream in = new FileInputStream(inputFile);
             OutputStream out = new FileOutputStream(destFile)) {

            //transfiriendo bytes desde el archivo de entrada al archivo de salida
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            //Cierra los streams.
            in.close();
            out.close();

            return true;
        }

        catch(IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException; a destination opened before the failure can remain
        // partly written.
        return false;
    }

    /**
     * A .nomedia file tells the Android media scanner to skip the folder, keeping its images out
     * of gallery apps. An existing file is left as is, since createNewFile then returns false; an
     * IOException is logged with the path and otherwise ignored.
     */
    public static void createNoMediaFile(String path) {
        File noMediaFile = new File(path, ".nomedia");

        //Asegura la ruta del archivo destino.
        if (noMediaFile.getParent()!=null) {
            File dir = new File(noMediaFile.getParent());
            if (!dir.isDirectory()) dir.mkdirs();
        }

        try {
            noMediaFile.createNewFile();
        }
        catch(IOException e) {
            LogReporter.logInfo("FileTools", "crearNoMedia: "+path);
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. The root itself is
     * deleted too and delete results are ignored, so a missing or undeletable path fails silently.
     */
    public static void deleteRecursively(File dir) {
        if (dir.isDirectory())
        {
            File[] files = dir.listFiles();
            if (files!=null) {
                for (File file : files) {
                    deleteRecursively(file);
                }
            }
        }

        dir.delete();
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and encodes it with Base64.DEFAULT, which
     * inserts line breaks; writeBase64File decodes with the same flag. Returns null if the file
     * cannot be opened or read.
     */
    public static String encodeFileToBase64(File file) {
        String encodedBase64 = null;
        try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fileInputStreamReader.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            encodedBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encodedBase64;
    }

    public static String getItemsPicturesDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        String item_dir;
        if (externalFilesDir != null) {
            item_dir = externalFilesDir.getPath() + "/Pictures/items/";
        } else {
            item_dir = context.getFilesDir() + "/Pictures/items/";
        }
        return  item_dir;
    }

    /**
     * Here "interno" maps to the internal files directory, unlike getWorkerDirForStorage where it
     * maps to the external path; unknown keys return null.
     */
    @Deprecated
    public static String getItemsDirForStorage(Context c, String storage) {
        String item_dir;
        switch (storage) {
            case "sd":
                item_dir = AppSettings.getInstance(c).getSdPath()+"/pictures/items/";
                break;
            case "interno":
                item_dir = c.getFilesDir()+"/Pictures/items/";
                break;
            case "externo":
                item_dir = AppSettings.getInstance(c).getExternalPath()+"/Pictures/items/";
                break;
            default:
                item_dir = null;
        }
        return item_dir;
    }

    public static String getMinItemsDir(Context c) {
        return c.getFilesDir()+"/Pictures/items/min/";
    }


    /**
     * artCodArt null or exactly three spaces gives only the code, e.g. 12 gives "art12.jpg";
     * otherwise the sanitized code is appended, e.g. 12 and "AB-1" give "art12_ab_1.jpg". Other
     * blank values are not treated as empty: "" gives "art12_.jpg".
     */
    public static String buildArtFileName(int artCodSupe, String artCodArt) {
        String artImageName;
        if (artCodArt!=null && !artCodArt.equals("   ")) {
            artImageName = String.format(LocaleUtils.getLocale(), "art%1$d_%2$s.jpg", artCodSupe, toSafeFileName(artCodArt));
        } else {
            artImageName = String.format(LocaleUtils.getLocale(), "art%1$d.jpg", artCodSupe);
        }
        return artImageName;
    }

    public static String getFileExtension(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    /**
     * One level only, skipping directories; listFiles returns null when path is not a readable
     * directory, which yields an empty list.
     */
    public static List<File> listFilesOnly(File path) {
        List<File> archivos = new ArrayList<>();
        File [] arreglo = path.listFiles();

        if (arreglo!=null) {
            for (File file : arreglo) {
                if (!file.isDirectory()) {
                    archivos.add(file);
                }
            }
        }
        return archivos;
    }

    /**
     * The type comes only from the extension in the URL or name, not from the content; null is
     * returned when the extension is unknown.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * One folder per client id, created on demand, e.g. 42 gives <root>/clients/attachments/42/.
     */
    public static String getAttachmentsDir(Context c, int clienteId) {
        String path;
        File externalFilesDir = c.getExternalFilesDir(null);

        if (externalFilesDir != null) {
            path = externalFilesDir.getPath() + "/clients/attachments/"+clienteId+"/";
        } else {
            path = c.getFilesDir() + "/clients/attachments/"+clienteId+"/";
        }

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    /**
     * documentType is appended right after "attachments" with no separator of its own, and the
     * document number gets an "L" prefix; the folder is created before returning.
     */
    public static String getDocumentAttachmentsDir(Context context, String documentType, int nroDocumento) {
        String path;
        File externalFilesDir = context.getExternalFilesDir(null);

        if (externalFilesDir != null) {
            path = externalFilesDir.getPath() + "/documents/attachments" + documentType + "/L" + nroDocumento + "/";
        } else {
            path = context.getFilesDir() + "/documents/attachments" + documentType + "/L" + nroDocumento + "/";
        }

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    /**
     * nroOrden -1 drops the order level: (3, 5) gives <root>/Worker/attachments/OR3/SRV5/, while
     * (-1, 5) gives <root>/Worker/attachments/SRV5/. The folder is created before returning.
     */
    public static String getWorkerAttachmentsDir(Context context, int nroOrden, int nroServicio) {
        String path;

        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            if (nroOrden != -1) {
                path = externalFilesDir.getPath() + "/Worker/attachments/OR" + nroOrden + "/SRV" + nroServicio + "/";
            } else {
                path = externalFilesDir.getPath() + "/Worker/attachments/SRV" + nroServicio + "/";
            }
        } else {
            if (nroOrden != -1) {
                path = context.getFilesDir() + "/Worker/attachments/OR" + nroOrden + "/SRV" + nroServicio + "/";
            } else {
                path = context.getFilesDir() + "/Worker/attachments/SRV" + nroServicio + "/";
            }
        }

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    public static String getChargesDir(Context c) {
        File externalFilesDir = c.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            return externalFilesDir.getPath() + "/Charges/";
        } else {
            return c.getFilesDir() + "/Charges/";
        }
    }

    public static String getConfigDir(Context c) {
        String path;
        File externalFilesDir = c.getExternalFilesDir(null);

        if (externalFilesDir != null) {
            path = externalFilesDir.getPath() + "/Config/";
        } else {
            path = c.getFilesDir() + "/Config/";
        }

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    /**
     * Uses "Documents" capitalized, while getDocumentSignaturesDir uses lowercase "documents"; on
     * a case-sensitive file system these are separate folders. Not created here.
     */
    public static String getDocumentsDir(Context c) {
        File externalFilesDir = c.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            return externalFilesDir.getPath() + "/Documents/";
        } else {
            return c.getFilesDir() + "/Documents/";
        }
    }

    /**
     * Same key mapping as getWorkerDirForStorage: "interno" and "externo" use the external path,
     * "sd" a lowercase "documents" folder, anything else null.
     */
    @Deprecated
    public static String getDocumentsDirForStorage(Context c, String storage) {
        String path = null;
        AppSettings appSettings = AppSettings.getInstance(c);

        switch (storage) {
            case "interno":
            case "externo":
                path = appSettings.getExternalPath()+"/Documents/";
                break;
            case "sd":
                path = appSettings.getSdPath()+"/documents/";
                break;
        }

        return path;
    }

    public static String getDocumentSignaturesDir(Context context) {

        String path;
        File externalFilesDir = context.getExternalFilesDir(null);

        if (externalFilesDir != null) {
            path = externalFilesDir.getPath() + "/documents/signatures/";
        } else {
            path = context.getFilesDir() + "/documents/signatures/";
        }

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }
}
