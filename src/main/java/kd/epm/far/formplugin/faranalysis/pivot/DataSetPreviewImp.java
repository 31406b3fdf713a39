/*
 * Reuses the shared dataset preview form plugin unchanged for pivot analysis.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import kd.epm.far.formplugin.common.dataset.DataSetPreviewPlugin;

public class DataSetPreviewImp extends DataSetPreviewPlugin {

}
