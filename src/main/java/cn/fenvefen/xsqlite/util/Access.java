package cn.fenvefen.xsqlite.util;

/**
 * Roles are bit sets; each base role owns a group of bits: member 56 (bits 3-5), participant 448
 * (bits 6-8), admin 7680 (bits 9-12). A stored role maps to the highest base role whose bits it
 * carries.
 */
public class Access {

	public static final int ROLE_BASE_MEMBER = 56;
	public static final int ROLE_BASE_PARTICIPANT = 448;
	public static final int ROLE_BASE_ADMIN = 7680;

	public static int getBaseRole(int role) {
		if ((role & ROLE_BASE_ADMIN) != 0) {
			return ROLE_BASE_ADMIN;
		} else if ((role & ROLE_BASE_PARTICIPANT) != 0) {
			return ROLE_BASE_PARTICIPANT;
		}
		return ROLE_BASE_MEMBER;
	}
}
