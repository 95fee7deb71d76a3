package net.renretix.olddatatrans.dbold;

/**
 * A media row of the older version's database.
 */
public class DMedia extends MetaComm {
}
