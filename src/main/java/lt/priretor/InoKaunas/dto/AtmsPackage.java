/*
 * Holds one change set read from JSON by Jackson. Inserted and updated records arrive as lists of
 * Table groups, and deletions arrive as DeleteLog groups. Each field is bound to a JSON key that
 * differs from its own name.
 */
package lt.priretor.InoKaunas.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AtmsPackage {
	/**
	 * Jackson matches on this key, not on the field name, so renaming the field is harmless but
	 * changing the key breaks binding. If the key is absent from the payload, the list stays null.
	 */
	@JsonProperty("newRecords")
	private List<Table> recordsToInsert;
	
	@JsonProperty("updatedRecords")
	private List<Table> recordsToUpdate;
	
	/**
	 * Deletions carry only identifiers and timestamps, not full Poi objects.
	 */
	@JsonProperty("deletedRecords")
	private List<DeleteLog> recordsToDelete;
	
	@Override
	public String toString() {
		return "AtmsPackage [recordsToInsert=" + recordsToInsert
				+ ", recordsToUpdate=" + recordsToUpdate
				+ ", recordsToDelete=" + recordsToDelete + "]";
	}
	
	public List<Table> getRecordsToInsert() {
		return recordsToInsert;
	}
	
	public void setRecordsToInsert(List<Table> recordsToInsert) {
		this.recordsToInsert = recordsToInsert;
	}
	
	public List<Table> getRecordsToUpdate() {
		return recordsToUpdate;
	}
	
	public void setRecordsToUpdate(List<Table> recordsToUpdate) {
		this.recordsToUpdate = recordsToUpdate;
	}
	
	public List<DeleteLog> getRecordsToDelete() {
		return recordsToDelete;
	}
	
	public void setRecordsToDelete(List<DeleteLog> recordsToDelete) {
		this.recordsToDelete = recordsToDelete;
	}
}
