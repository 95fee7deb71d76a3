package net.renretix.olddatatrans.dbold;

/**
 * A affair row of the older version's database.
 */
public class DAffair extends MetaComm {
}
