/*
 * Holds one row of CACHE_MODEL, filled and read by CacheModelDao; every field is boxed so that an
 * SQL NULL column maps to null.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "CACHE_MODEL".
 */
public class CacheModel {
	
	/**
	 * Null until inserted, then the SQLite row id set by CacheModelDao.updateKeyAfterInsert.
	 */
	private Long id;
	private String FeatureType;
	private String FeatureName;
	private String Category;
	private String Value;

	public CacheModel() {}
	
	/**
	 * Builds an entity with only the key set and every other field null.
	 */
	public CacheModel(Long id) {
		this.id = id;
	}

	/**
	 * Arguments follow the field order above.
	 */
	public CacheModel(Long id, String FeatureType, String FeatureName, String Category, String Value) {
		this.id = id;
		this.FeatureType = FeatureType;
		this.FeatureName = FeatureName;
		this.Category = Category;
		this.Value = Value;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFeatureType() {
		return this.FeatureType;
	}

	public void setFeatureType(String FeatureType) {
		this.FeatureType = FeatureType;
	}

	public String getFeatureName() {
		return this.FeatureName;
	}

	public void setFeatureName(String FeatureName) {
		this.FeatureName = FeatureName;
	}

	public String getCategory() {
		return this.Category;
	}

	public void setCategory(String Category) {
		this.Category = Category;
	}

	public String getValue() {
		return this.Value;
	}

	public void setValue(String Value) {
		this.Value = Value;
	}

}
