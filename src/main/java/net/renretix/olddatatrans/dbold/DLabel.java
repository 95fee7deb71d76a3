package net.renretix.olddatatrans.dbold;

/**
 * A label row of the older version's database.
 */
public class DLabel extends MetaComm {
}
