/*
 * Wraps the Poi list under the ATM_TABLE key, used for both inserted and updated record groups.
 */
package lt.priretor.InoKaunas.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lt.priretor.InoKaunas.dom.Poi;

public class Table {
	@JsonProperty("ATM_TABLE")
	private List<Poi> table;

	@Override
	public String toString() {
		return "Table [table=" + table + "]";
	}

	public List<Poi> getTable() {
		return table;
	}

	public void setTable(List<Poi> table) {
		this.table = table;
	}
}
