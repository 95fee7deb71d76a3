package net.renretix.olddatatrans;

/**
 * Turns the text a DataProvider loaded into data; any exception it throws counts as a parse error.
 */
public interface IParseMethod {
	IEntityData parse(String result);
}
