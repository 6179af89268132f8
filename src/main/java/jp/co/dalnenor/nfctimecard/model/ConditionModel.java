package jp.co.dalnenor.nfctimecard.model;

/**
 * The where / order by / limit tail of a query and its parameters in placeholder order.
 */
public class ConditionModel {

	public String sql;
	public String[] params;
}
