/*
 * Describes one deletion entry read from JSON. Jackson first builds the object through the
 * annotated constructor, which parses the timestamp, and then fills the remaining fields through
 * their annotated names.
 */
package lt.priretor.InoKaunas.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeletedRecord {

	/**
	 * Its length, 19 characters, also sets how much of the incoming timestamp string is kept.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	@JsonProperty("ID")
	private int id;
	
	@JsonProperty("RECORD_ID")
	private int deletedObjectId;
	
	/**
	 * This field has no JSON key of its own and is filled only by the constructor.
	 */
	private Date timestamp;
	
	@JsonProperty("COUNTRY")
	private String country;
	
	@JsonProperty("TABLE_NAME")
	private String sourceTable;
	
	@Override
	public String toString() {
		return "DeleteLog [id=" + id + ", sourceTable="
				+ sourceTable + ", deletedObjectId=" + deletedObjectId + ", timestamp=" + timestamp + ", country=" + country + "]";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSourceTable() {
		return sourceTable;
	}

	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}

	public int getDeletedObjectId() {
		return deletedObjectId;
	}

	public void setDeletedObjectId(int deletedObjectId) {
		this.deletedObjectId = deletedObjectId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	@JsonCreator
	public DeletedRecord(@JsonProperty("TIMESTAMP") String timestampStr) {
		// Trailing text past 19 characters, such as a fractional-seconds part, is dropped. A
		// shorter string throws StringIndexOutOfBoundsException, and a null one throws
		// NullPointerException.
		String s = timestampStr.substring(0, DATE_FORMAT.length());
		try {
			// A new formatter is made on each call and parses in the device's default time zone.
			timestamp = new SimpleDateFormat(DATE_FORMAT).parse(s);
		} catch (ParseException e) {
			// Turns the checked parse failure into an unchecked exception, so deserialization of
			// this record fails.
			throw new IllegalStateException();
		}
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
