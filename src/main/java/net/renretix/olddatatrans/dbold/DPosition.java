package net.renretix.olddatatrans.dbold;

/**
 * A position row of the older version's database.
 */
public class DPosition extends MetaComm {
}
