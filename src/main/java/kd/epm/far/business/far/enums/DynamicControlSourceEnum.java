package kd.epm.far.business.far.enums;

/**
 * Where a dynamically built preview / parameter form was opened from; sent as "previewsource" and
 * read back when it closes.
 */
public enum DynamicControlSourceEnum {
    DESIGNANALYSIS("designanalysis"),
    MODULEANALYSIS("moduleanalysis"),
    ICONPARAMETERS("iconparameters"),
    MYANALYSIS("myanalysis"),
    THEMEANALYSIS("themeanalysis"),
    DATASET("dataset"),
    DATASETDISPLAY("datasetdisplay"),
    DATASETINFO("datasetinfo");

    private final String sourceName;

    DynamicControlSourceEnum(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
