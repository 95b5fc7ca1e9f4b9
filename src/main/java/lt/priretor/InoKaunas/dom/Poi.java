/*
 * Represents one point of interest, mapped both to the ORMLite table ATM_TABLE and to JSON records
 * read by Jackson. The public DB_FIELD_ constants name the columns, and PoiDaoOrmlite uses them
 * both to filter and to pick which columns to load, so a loaded Poi may have only some fields set.
 * The JSON creator converts the category name, the decimal coordinates and the timestamp strings;
 * Jackson fills the remaining annotated fields directly. Subcategory details are built lazily from
 * category and subcategory and cached in a field that is not persisted.
 */
package lt.priretor.InoKaunas.dom;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * These JSON keys are skipped on read, so records carrying them still deserialize although Poi has
 * no matching property.
 */
@JsonIgnoreProperties(value = {"SUB_BRANCH", "BRANCH", "BRANCH_OUTLET", "MINI_BANK", "NODE_ID","SHOP", "ACCEPTS_CASH", "POST_OFFICE", "IMONESLT_ID" })
@DatabaseTable(tableName = "ATM_TABLE")
public class Poi implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Bankomatai";
	// Nineteen characters long; both timestamps are cut to this length before parsing, so anything
	// after the seconds is dropped, and a shorter string makes substring throw, which ends as
	// IllegalStateException.
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String OTHER_SUBCATEGORY = "other subcategory";

	// Empty constructor needed by ORMLite, which creates the object reflectively and then sets the
	// loaded columns.
	public Poi() {
	}
	
	// Any failure in here, from a null or non-numeric coordinate to a short or malformed
	// timestamp, surfaces as a new IllegalStateException with no message or cause; only an unknown
	// or null category name is tolerated, leaving category null.
	@JsonCreator
	public Poi(@JsonProperty("CATEGORY") String bank,
			@JsonProperty("LATITUDE") String latitude,
			@JsonProperty("LONGITUDE") String longitude,
			@JsonProperty("UPDATE_TIMESTAMP") String updateTimestamp,
			@JsonProperty("CREATE_TIMESTAMP") String createTimestamp,
			@JsonProperty("ID") int id) {
		
		try {
			this.id = id;
			
			try {
				// A null category here later makes getSubcategory throw, and the column itself is
				// declared not null.
				this.category = Category.getBankByFullName(bank);
			} catch (Exception e) {
				category = null;
			}
			

			// Degrees become integer millionths of a degree: "54.5" gives 54500000. The cast
			// truncates toward zero rather than rounding, and only values beyond about 2147
			// degrees would overflow int.
			int lat = (int) (Double.parseDouble(latitude) * 1E6);
			int lng = (int) (Double.parseDouble(longitude) * 1E6);
			setPosition(lat, lng);
			
			
			if (updateTimestamp != null) {
				updateTimestamp = updateTimestamp.substring(0, DATE_FORMAT.length());
				// SimpleDateFormat parses in the JVM's default time zone; a fresh instance is made
				// for each timestamp.
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				try {
					this.updateTimestamp = sdf.parse(updateTimestamp);
				} catch (ParseException e) {
					throw new IllegalStateException();
				}
			}
			if (createTimestamp != null) {
				createTimestamp =  createTimestamp.substring(0, DATE_FORMAT.length());
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				try {
					this.createTimestamp = sdf.parse(createTimestamp);
				} catch (ParseException e) {
					throw new IllegalStateException();
				}
			}
		} catch(Exception e) {
			throw new IllegalStateException();
		}
	}

	// Builds a point without id, coordinates or subcategory, so id is 0 and getSubcategory throws
	// until setSubcategory is called.
	public Poi(Category category, String address, String city, Boolean roundTheClock) {
		this.category = category;
		this.address = address;
		this.roundTheClock = roundTheClock;
		this.city = city;
	}
	
	
	// Differs from the previous constructor only in the last parameter's type, so passing a bare
	// null literal there is an ambiguous call and does not compile.
	public Poi(Category category, String address, String city, String workDays) {
		this.category = category;
		this.address = address;
		this.workDays = workDays;
		this.city = city;
	}
	
	// Delegates to the Boolean overload, marking the point as open round the clock.
	public Poi(Category bank, String address, String city) {
		this(bank, address, city, true);
	}

	public static final String DB_FIELD_ID = "_id";
	// Primary key supplied by the caller or the JSON, not generated; store and findById rely on
	// it, and two records with the same id share one row.
	@DatabaseField(columnName = DB_FIELD_ID, id = true)
	@JsonProperty("ID")
	private int id;

	public static final String DB_FIELD_CATEGORY = "category";
	// Indexed for the category filters in PoiDaoOrmlite.
	@DatabaseField(columnName = DB_FIELD_CATEGORY, index = true, canBeNull = false)
	private Category category;

	public static final String DB_FIELD_CREATE_TIMESTAMP = "create_timestamp";
	@DatabaseField(columnName = DB_FIELD_CREATE_TIMESTAMP)
	private Date createTimestamp;

	public static final String DB_FIELD_UPDATE_TIMESTAMP = "update_timestamp";
	@DatabaseField(columnName = DB_FIELD_UPDATE_TIMESTAMP)
	private Date updateTimestamp;

	// Coordinates are stored as ints in millionths of a degree, set by the JSON creator or
	// setPosition; this string is the column name the database and the DAO queries use.
	public static final String DB_FIELD_LATITUDE = "latituce";
	@DatabaseField(columnName = DB_FIELD_LATITUDE)
	private int latitudeE6;

	public static final String DB_FIELD_LONGITUDE = "longitude";
	@DatabaseField(columnName = DB_FIELD_LONGITUDE)
	private int longitudeE6;

	public static final String DB_FIELD_CITY = "city";
	@DatabaseField(columnName = DB_FIELD_CITY)
	@JsonProperty("CITY")
	private String city;

	public static final String DB_FIELD_ADDRESS = "address";
	@DatabaseField(columnName = DB_FIELD_ADDRESS)
	@JsonProperty("ADDRESS")
	private String address;

	public static final String DB_FIELD_WORKDAYS = "workdays";
	@DatabaseField(columnName = DB_FIELD_WORKDAYS)
	@JsonProperty("WORKDAYS")
	private String workDays;

	public static final String DB_FIELD_ROUND_THE_CLOCK = "round_the_clock";
	// Boolean columns like this one can hold null when the JSON omits them, while the int columns
	// default to 0.
	@DatabaseField(columnName = DB_FIELD_ROUND_THE_CLOCK)
	@JsonProperty("ROUND_THE_CLOCK")
	private Boolean roundTheClock;
	
	public static final String DB_FIELD_FOR_DRIVERS = "for_drivers";
	@DatabaseField(columnName = DB_FIELD_FOR_DRIVERS)
	@JsonProperty("FOR_DRIVERS")
	private Boolean driversAtm;
	

	public static final String DB_FIELD_LTL = "ltl";
	@DatabaseField(columnName = DB_FIELD_LTL)
	@JsonProperty("LTL")
	private int LTL;

	public static final String DB_FIELD_EUR = "eur";
	@DatabaseField(columnName = DB_FIELD_EUR)
	@JsonProperty("EUR")
	private int EUR;

	public static final String DB_FIELD_USD = "usd";
	@DatabaseField(columnName = DB_FIELD_USD)
	@JsonProperty("USD")
	private int USD;

	public static final String DB_FIELD_COUNTRY = "country";
	@DatabaseField(columnName = DB_FIELD_COUNTRY)
	@JsonProperty("COUNTRY")
	private String country;

	public static final String DB_FIELD_ATM = "atm";
	@DatabaseField (columnName = DB_FIELD_ATM)
	@JsonProperty("ATM")
	private Boolean atm;  
	
	public static final String DB_FIELD_ICON_NAME = "icon_name";
	@DatabaseField (columnName = DB_FIELD_ICON_NAME)
	@JsonProperty("ICON_FILENAME")
	private String iconName;
	
	public static final String DB_FIELD_DESCRIPTION = "description";
	@DatabaseField (columnName = DB_FIELD_DESCRIPTION)
	@JsonProperty("DESCRIPTION")
	private String advancedLocation;
	
	public static final String DB_FIELD_PHONE = "phone";
	@DatabaseField (columnName = DB_FIELD_PHONE)
	@JsonProperty("PHONE")
	private String phone;
	
	public static final String DB_FIELD_EMAIL = "email";
	@DatabaseField (columnName = DB_FIELD_EMAIL) 
	@JsonProperty("EMAIL")
	private String email;
	
	public static final String DB_FIELD_WEB_URL = "web_url";
	@DatabaseField (columnName = DB_FIELD_WEB_URL)
	@JsonProperty("WEB_URL")
	private String webUrl;
	
	public static final String DB_FIELD_RATING = "rating";
	@DatabaseField (columnName = DB_FIELD_RATING)
	@JsonProperty("RATING")
	private Double rating;
	
	public static final String DB_FIELD_FEEDBACK_URL = "feedback_url";
	@DatabaseField (columnName = DB_FIELD_FEEDBACK_URL)
	@JsonProperty("FEEDBACK_URL")
	private String feedbackUrl;
	
	public static final String DB_FIELD_FEEDBACK_COUNT = "feedback_count";
	@DatabaseField (columnName = DB_FIELD_FEEDBACK_COUNT)
	@JsonProperty("FEEDBACK_COUNT")
	private int feedbackCount;
	
	public static final String DB_FIELD_PIN_FILENAME = "pin_filename";
	@DatabaseField (columnName = DB_FIELD_PIN_FILENAME)
	@JsonProperty("PIN_FILENAME")
	private String pinFileName;
	
	public static final String DB_FIELD_SUBCATEGORY = "subcategory";
	// Declared not null; getSubcategory and getSubcategoryData also throw when it or category is
	// null.
	@DatabaseField(columnName = DB_FIELD_SUBCATEGORY, canBeNull = false)
	@JsonProperty("SUBCATEGORY")
	private String subcategory;
	
	// Transient object - not stored in DB
	private transient float distanceFromUserLocation = 0;

	
	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	// Sets both micro-degree coordinates together, the same as calling the two separate setters.
	public void setPosition(int lat, int lng) {
		this.latitudeE6 = lat;
		this.longitudeE6 = lng;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getWorkDays() {
		return workDays;
	}
	
	public Boolean getRoundTheClock() {
		return roundTheClock;
	}

	public void setRoundTheClock(Boolean roundTheClock) {
		this.roundTheClock = roundTheClock;
	}

	public void setWorkDays(String workDays) {
		this.workDays = workDays;
	}

	public Boolean getDriversAtm() {
		return driversAtm;
	}

	public void setDriversAtm(Boolean driversAtm) {
		this.driversAtm = driversAtm;
	}

	// String.valueOf turns a null address into "null", and a null city appends "null" too; address
	// "A" with city "B" gives "A, B".
	public String getFullAddress() {
		StringBuilder sb = new StringBuilder(String.valueOf(this.getAddress()));
		sb.append(", ").append(city);
		return sb.toString();
	}

	public float getDistanceFromUserLocation() {
		return distanceFromUserLocation;
	}

	public void setDistanceFromUserLocation(float distanceFromUserLocation) {
		this.distanceFromUserLocation = distanceFromUserLocation;
	}

	public String getAdvancedLocation() {
		return advancedLocation;
	}

	public void setAdvancedLocation(String advancedLocation) {
		this.advancedLocation = advancedLocation;
	}

	public void setLTL(int LTL) {
		this.LTL = LTL;
	}

	public void setEUR(int EUR) {
		this.EUR = EUR;
	}

	public void setUSD(int USD) {
		this.USD = USD;
	}

	public int getLTL() {
		return LTL;
	}

	public int getEUR() {
		return EUR;
	}

	public int getUSD() {
		return USD;
	}


	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}

	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	

	public Date getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(Date updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public void setLatitudeE6(int latitudeE6) {
		this.latitudeE6 = latitudeE6;
	}

	public void setLongitudeE6(int longitudeE6) {
		this.longitudeE6 = longitudeE6;
	}

	@Override
	public String toString() {
		return "Atm [id=" + id + ", bank=" + category + ", city=" + city + ", address=" + address + ", country="
				+ country + ", updateTimestamp=" + updateTimestamp + ", createTimestamp=" + createTimestamp
				+ ", latitudeE6=" + latitudeE6 + ", longitudeE6=" + longitudeE6 + ", workDays=" + workDays + ", roundTheClock="
				+ roundTheClock + ", cashIssuingShop=" + ", LTL=" + LTL + ", EUR=" + EUR + ", USD="
				+ USD + "]";
	}

	public Boolean getAtm() {
		return atm;
	}

	public void setAtm(Boolean atm) {
		this.atm = atm;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public Double getRating() {
		return rating;
	}

	public void setRating(Double rating) {
		this.rating = rating;
	}

	public String getFeedbackUrl() {
		return feedbackUrl;
	}

	public void setFeedbackUrl(String feedbackUrl) {
		this.feedbackUrl = feedbackUrl;
	}

	public int getFeedbackCount() {
		return feedbackCount;
	}

	public void setFeedbackCount(int feedbackCount) {
		this.feedbackCount = feedbackCount;
	}

	public String getPinFileName() {
		return pinFileName;
	}

	public void setPinFileName(String pinFileName) {
		this.pinFileName = pinFileName;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	// Builds the subcategory data first, so even reading the plain string throws
	// IllegalStateException when category or subcategory is null; any query whose results are read
	// through this must load the category column too.
	public String getSubcategory() {
		initSubcategoryData();
		return subcategory;
	}

	// Creates the Subcategory only once and caches it; later setCategory or setSubcategory calls
	// do not rebuild it, so the cached data keeps the first pair.
	private void initSubcategoryData() {
		if(category == null || subcategory == null) {
			throw new IllegalStateException("cat = " + category + "; sub = " + subcategory);
		}
		if(subcategoryData == null) {
			subcategoryData = new Subcategory(category, subcategory);
		}
	}

	public void setSubcategory(String subcategory) {
		this.subcategory = subcategory;
	}
	
	// Not a database column, so loaded rows start with it null and it is built on first use.
	private Subcategory subcategoryData;

	public Subcategory getSubcategoryData() {
		initSubcategoryData();
		return subcategoryData;
	}

	

}
