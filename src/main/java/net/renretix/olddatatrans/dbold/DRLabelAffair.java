package net.renretix.olddatatrans.dbold;

/**
 * A link between a label and an affair row of the older version's database.
 */
public class DRLabelAffair extends MetaComm {
}
