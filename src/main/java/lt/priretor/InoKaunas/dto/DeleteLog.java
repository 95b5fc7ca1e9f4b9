/*
 * Wraps the DeletedRecord entries found under the ATM_TABLE key of each deletedRecords element.
 */
package lt.priretor.InoKaunas.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DeleteLog {
	@JsonProperty("ATM_TABLE")
	private List<DeletedRecord> table;

	@Override
	public String toString() {
		return "DeleteLog [table=" + table + "]";
	}

	public List<DeletedRecord> getTable() {
		return table;
	}

	public void setTable(List<DeletedRecord> table) {
		this.table = table;
	}
}
