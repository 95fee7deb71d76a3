package net.renretix.olddatatrans.dbold;

/**
 * A local user row of the older version's database.
 */
public class DUser extends MetaComm {
}
