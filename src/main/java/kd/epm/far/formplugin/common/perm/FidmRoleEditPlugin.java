/*
 * Points the shared role edit form at the fidm_perm_role page.
 */
package kd.epm.far.formplugin.common.perm;

public class FidmRoleEditPlugin extends CommonRoleEditPlugin{

    @Override
    protected String getPageNumber() {
        return "fidm_perm_role";
    }
}
