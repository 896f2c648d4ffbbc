/*
 * Carries one settings row between the database service and its callers: an id, three integer
 * values, a platform string and the isfirst flag. The six-argument constructor matches a row read
 * back with its id; the five-argument one builds a row not yet stored and leaves id at -1.
 */
package cn.com.zalberia.kamelah.db;

public class SettingVO {

	/**
	 * -1 marks a VO whose row id is unknown; the service's insert does not read the id either way.
	 */
	private Integer id = -1;
	private Integer conitnueCount;
	private Integer squenceDir;
	private Integer squenceCount;
	private String sharePlatform;
	/**
	 * A primitive, so unlike the boxed fields it is never null; the service's updateIsfirst writes
	 * 1 to the matching column.
	 */
	private int isfirst;

	public SettingVO(Integer id, Integer conitnueCount, Integer squenceDir,
			Integer squenceCount, String sharePlatform, int isfirst) {

		this.id = id;
		this.conitnueCount = conitnueCount;
		this.squenceDir = squenceDir;
		this.squenceCount = squenceCount;
		this.sharePlatform = sharePlatform;
		this.isfirst = isfirst;
	}

	public SettingVO(Integer conitnueCount, Integer squenceDir,
			Integer squenceCount, String sharePlatform, int isfirst) {

		this.conitnueCount = conitnueCount;
		this.squenceDir = squenceDir;
		this.squenceCount = squenceCount;
		this.sharePlatform = sharePlatform;
		this.isfirst = isfirst;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getConitnueCount() {
		return conitnueCount;
	}

	public void setConitnueCount(Integer conitnueCount) {
		this.conitnueCount = conitnueCount;
	}

	public Integer getSquenceDir() {
		return squenceDir;
	}

	public void setSquenceDir(Integer squenceDir) {
		this.squenceDir = squenceDir;
	}

	public Integer getSquenceCount() {
		return squenceCount;
	}

	public void setSquenceCount(Integer squenceCount) {
		this.squenceCount = squenceCount;
	}

	public String getSharePlatform() {
		return sharePlatform;
	}

	public void setSharePlatform(String sharePlatform) {
		this.sharePlatform = sharePlatform;
	}

	public int getIsfirst() {
		return isfirst;
	}

	public void setIsfirst(int isfirst) {
		this.isfirst = isfirst;
	}

	@Override
	public String toString() {
		// Labelled with the table name; unset boxed values print as "null".
		return "setting_table [id=" + id + ", conitnueCount=" + conitnueCount
				+ ", squenceDir=" + squenceDir + ", squenceCount="
				+ squenceCount + ", sharePlatform= " + sharePlatform
				+ ", isfirst= " + isfirst + "]";
	}

}
