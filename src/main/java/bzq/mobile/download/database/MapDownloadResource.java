package bzq.mobile.download.database;

import bzq.mobile.download.SKToolsDownloadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An offline map package of the maps catalogue (a continent, country, region or city): its place in
 * the tree (the parent code, "" at the top), its bounding box and its three files, <code>.skm,
 * <code>.zip and <code>.txg, found under the catalogue's packages URL.
 */
public class MapDownloadResource extends DownloadResource {

    static final String[] EXTENSIONS = {".skm", ".zip", ".txg"};

    String name;

    String type;

    String parentCode = "";

    String packagesUrl;

    /** Sizes in bytes of the .skm, .zip and .txg files. */
    long[] fileSizes = new long[3];

    double bbLatMin, bbLatMax, bbLongMin, bbLongMax;

    public String getName() {
        return name;
    }

    public String getParentCode() {
        return parentCode;
    }

    public long getSkmAndZipFilesSize() {
        return fileSizes[0] + fileSizes[1];
    }

    public long getTXGFileSize() {
        return fileSizes[2];
    }

    public double getBbLatMin() {
        return bbLatMin;
    }

    public double getBbLatMax() {
        return bbLatMax;
    }

    public double getBbLongMin() {
        return bbLongMin;
    }

    public double getBbLongMax() {
        return bbLongMax;
    }

    @Override
    public SKToolsDownloadItem toDownloadItem() {
        List<SKToolsDownloadItem.Step> steps = new ArrayList<>();
        for (int i = 0; i < EXTENSIONS.length; i++) {
            steps.add(new SKToolsDownloadItem.Step(packagesUrl + code + EXTENSIONS[i],
                    downloadPath + code + EXTENSIONS[i], fileSizes[i]));
        }
        return new SKToolsDownloadItem(code, steps, downloadPath, downloadState, noDownloadedBytes);
    }

    @Override
    public String toString() {
        return "MapDownloadResource{" + code + " " + name + ", state " + downloadState + ", "
                + noDownloadedBytes + " bytes}";
    }
}
