/*
 * Returns the value of the form field combofield to the parent view and then closes the form,
 * whenever any operation finishes.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataSetImportTypePlugin extends AbstractFormPlugin {
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    this.getView().returnDataToParent(this.getModel().getValue("combofield"));
    this.getView().close();
  }
}
