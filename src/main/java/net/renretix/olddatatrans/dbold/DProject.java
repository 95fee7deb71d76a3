package net.renretix.olddatatrans.dbold;

/**
 * A project row of the older version's database.
 */
public class DProject extends MetaComm {
}
