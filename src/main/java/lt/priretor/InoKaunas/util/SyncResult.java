/*
 * Holds three counts, each zero until its setter runs. The setters check nothing, so any int is
 * kept as given.
 */
package lt.priretor.InoKaunas.util;

/**
 * How many places one synchronization inserted, updated and deleted.
 */
public class SyncResult {

	private int insertedCount;

	private int updatedCount;

	private int deletedCount;

	public int getInsertedCount() {
		return insertedCount;
	}

	public void setInsertedCount(int insertedCount) {
		this.insertedCount = insertedCount;
	}

	public int getUpdatedCount() {
		return updatedCount;
	}

	public void setUpdatedCount(int updatedCount) {
		this.updatedCount = updatedCount;
	}

	public int getDeletedCount() {
		return deletedCount;
	}

	public void setDeletedCount(int deletedCount) {
		this.deletedCount = deletedCount;
	}
}
