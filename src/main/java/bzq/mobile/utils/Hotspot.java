/*
 * Describes a hotspot site as a Coordinate extended with public network, site, provider and
 * location fields, each readable through a plain getter. Position lives in the inherited Latitude
 * and Longitude, and every constructor passes an empty info string to Coordinate. Fields no
 * constructor sets can be assigned directly, since all but num are public. A separate private num
 * is attached through setNum/getNum and leads the toString output.
 */
package bzq.mobile.utils;

public class Hotspot extends Coordinate {
	public String SSID;
	public String PopID;
	public String City;
	public String SiteAddress;
	public String SiteName;
	/**
	 * Starts empty rather than null, so it stays non-null unless a constructor argument or caller
	 * replaces it.
	 */
	public String MapSearchName = "";
	public String SiteType;
	public String MediaAccessType;
	public String ProviderName;
	public String CustomerID;
	public String SiteDescription;
	public String MACAddress;
	public int zomgid;
	public double distance;
	public String UID;
	public String ImageUrl;

	/**
	 * Sets position, name and address; every other field keeps its default, such as null strings,
	 * 0 for zomgid and 0.0 for distance.
	 */
	public Hotspot(double lat, double lng, String name, String address) {
		super(lat, lng, "");
		this.SiteAddress = address;
		this.SiteName = name;
	}

	/**
	 * Stores position, address and name, and puts shortname into MapSearchName.
	 */
	public Hotspot(String SSID, double lat, double lng, String city,
			String address, String name, String shortname, String type) {
		super(lat, lng, "");
		this.SiteAddress = address;
		this.SiteName = name;
		this.MapSearchName = shortname;
	}

	public Hotspot(String SSID, double lat, double lng, String city,
			String address, String name, String shortname, String type,
			String mediatype, double distance, String UID) {
		super(lat, lng, "");
	}

	public Hotspot(String SSID, String PopID, double lat, double lng,
			String city, String address, String name, String shortname,
			String type, String mediatype, String providername,
			String customerid, String description, String MAC, int zomgid,
			double distance, String UID, String imageUrl) {
		super(lat, lng, "");
	}

	public Hotspot(String UID, String SSID, String city, String address,
			String name, String shortname, String type, String mediatype,
			double lat, double lng) {
		super(lat, lng, "");
	}

	public Hotspot(String UID, String SSID, String city, String address,
			String name, String shortname, String type, String mediatype,
			double lat, double lng, double dis) {
		super(lat, lng, "");
	}

	public String getSSID() {
		return this.SSID;
	}

	public String getPopID() {
		return this.PopID;
	}

	/**
	 * Reads the public field inherited from Coordinate; assigning Latitude directly changes what
	 * this returns.
	 */
	public double getLatitude() {
		return this.Latitude;

	}

	public double getLongitude() {
		return this.Longitude;
	}

	public String getCity() {
		return this.City;
	}

	public String getSiteAddress() {
		return this.SiteAddress;
	}

	public String getSiteName() {
		return this.SiteName;
	}

	public String getMapSearchName() {
		return this.MapSearchName;
	}

	public String getSiteType() {
		return this.SiteType;
	}

	public String getMediaAccessType() {
		return this.MediaAccessType;
	}

	public String getProviderName() {
		return this.ProviderName;
	}

	public String getCustomerID() {
		return this.CustomerID;
	}

	public String getSiteDescription() {
		return this.SiteDescription;
	}

	public String getMACAddress() {
		return this.MACAddress;
	}

	public int getZomgid() {
		return this.zomgid;
	}

	public double getDistance() {
		return this.distance;
	}

	public String getUID() {
		return this.UID;
	}

	public String getImageUrl() {
		return this.ImageUrl;
	}

	public void setNum(int num){
		this.num = num;
	}
	public int getNum(){
		return num;
	}

	/**
	 * No constructor sets num, so it is 0 until setNum is called.
	 */
	private int num;

	/**
	 * Lists num and every public Hotspot field, but not the inherited Latitude, Longitude or Info.
	 */
	@Override
	public String toString() {
		return "Hotspot{" +
				"num=" + num +
				", SSID='" + SSID + '\'' +
				", PopID='" + PopID + '\'' +
				", City='" + City + '\'' +
				", SiteAddress='" + SiteAddress + '\'' +
				", SiteName='" + SiteName + '\'' +
				", MapSearchName='" + MapSearchName + '\'' +
				", SiteType='" + SiteType + '\'' +
				", MediaAccessType='" + MediaAccessType + '\'' +
				", ProviderName='" + ProviderName + '\'' +
				", CustomerID='" + CustomerID + '\'' +
				", SiteDescription='" + SiteDescription + '\'' +
				", MACAddress='" + MACAddress + '\'' +
				", zomgid=" + zomgid +
				", distance=" + distance +
				", UID='" + UID + '\'' +
				", ImageUrl='" + ImageUrl + '\'' +
				'}';
	}
}
