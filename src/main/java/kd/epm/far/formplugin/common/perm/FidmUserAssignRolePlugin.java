/*
 * Makes the shared user role assignment logic work on the fidm_perm_role entity.
 */
package kd.epm.far.formplugin.common.perm;

public class FidmUserAssignRolePlugin extends CommonUserAssignRolePlugin {
	
	private static final String FIDM_PERM_ROLE = "fidm_perm_role";

	@Override
	protected String getEntityName() {
		return FIDM_PERM_ROLE;
	}

}
