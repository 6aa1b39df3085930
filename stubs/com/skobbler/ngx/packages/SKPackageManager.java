/*
 * Stand-in for the Skobbler maps SDK's offline package manager, which no registry serves. The maps
 * catalogue is on the maps server (through the setting "server.url"); an installed offline package
 * is the folder <maps path>/packages/<code>/ holding its map files (<code>.skm, <code>.txg) and the
 * contents of its <code>.zip.
 */
package com.skobbler.ngx.packages;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SKPackageManager {
    private static final SKPackageManager INSTANCE = new SKPackageManager();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    public String getMapsJSONPathForCurrentVersion() throws SKMapsInitializationException {
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            throw new SKMapsInitializationException("the maps SDK is not initialised");
        }
        return System.getProperty("server.url", "https://maps.example") + "/maps/catalogue.json";
    }

    /** Moves the downloaded files of a package from the download folder into its package folder. */
    public boolean installOfflinePackage(String downloadFolder, String code) {
        File target = new File(packagesFolder(), code);
        deleteTree(target);
        if (!target.mkdirs()) return false;
        for (String extension : new String[] {".skm", ".txg"}) {
            File file = new File(downloadFolder, code + extension);
            if (!file.renameTo(new File(target, file.getName()))) return false;
        }
        File zip = new File(downloadFolder, code + ".zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                copy(in, out);
            }
        } catch (IOException e) {
            return false;
        }
        return zip.delete();
    }

    public SKPackage[] getInstalledPackages() {
        List<SKPackage> packages = new ArrayList<>();
        File[] folders = packagesFolder().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory()) packages.add(new SKPackage(folder.getName()));
            }
        }
        return packages.toArray(new SKPackage[0]);
    }

    public boolean deleteOfflinePackage(String code) {
        File folder = new File(packagesFolder(), code);
        return folder.isDirectory() && deleteTree(folder);
    }

    private static File packagesFolder() {
        return new File(SKMaps.getInstance().getMapInitSettings().getMapsPath(), "packages");
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        return !file.exists() || file.delete();
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
