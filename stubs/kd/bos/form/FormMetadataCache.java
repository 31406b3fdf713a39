// Stand-in of the host platform: the configuration of a form from its metadata.
package kd.bos.form;

import kd.bos.standin.Meta;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        Meta meta = Meta.of(formId);
        return new FormConfig(meta == null || meta.entity == null ? formId : meta.entity);
    }
}
