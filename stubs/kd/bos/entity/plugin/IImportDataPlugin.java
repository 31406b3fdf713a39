// Stand-in of the host platform: marks a plug-in of the data import.
package kd.bos.entity.plugin;

public interface IImportDataPlugin {
}
