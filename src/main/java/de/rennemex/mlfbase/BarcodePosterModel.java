/*
 * Holds one row of BARCODE_POSTER_MODEL; BarcodePosterModelDao binds its fields into statements
 * and fills it from cursors, one field per column. Every field is a boxed type, so null stands for
 * an SQL NULL column.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "BARCODE_POSTER_MODEL".
 */
public class BarcodePosterModel {
	
	/**
	 * Null until the row is inserted; the DAO then stores the SQLite row id here through
	 * updateKeyAfterInsert.
	 */
	private Long id;
	private String FeatureName;
	private String ItemTitle;
	/**
	 * Milliseconds since the epoch.
	 */
	private Long ScanDate;
	private String ArticleNumber;
	private String ArticleGUID;
	private String URL;

	public BarcodePosterModel() {}
	
	/**
	 * Builds an entity that carries only its key, with every other field null.
	 */
	public BarcodePosterModel(Long id) {
		this.id = id;
	}

	/**
	 * Arguments follow the field order above.
	 */
	public BarcodePosterModel(Long id, String FeatureName, String ItemTitle, Long ScanDate, String ArticleNumber,
			String ArticleGUID, String URL) {
		this.id = id;
		this.FeatureName = FeatureName;
		this.ItemTitle = ItemTitle;
		this.ScanDate = ScanDate;
		this.ArticleNumber = ArticleNumber;
		this.ArticleGUID = ArticleGUID;
		this.URL = URL;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFeatureName() {
		return this.FeatureName;
	}

	public void setFeatureName(String FeatureName) {
		this.FeatureName = FeatureName;
	}

	public String getItemTitle() {
		return this.ItemTitle;
	}

	public void setItemTitle(String ItemTitle) {
		this.ItemTitle = ItemTitle;
	}

	public Long getScanDate() {
		return this.ScanDate;
	}

	public void setScanDate(Long ScanDate) {
		this.ScanDate = ScanDate;
	}

	public String getArticleNumber() {
		return this.ArticleNumber;
	}

	public void setArticleNumber(String ArticleNumber) {
		this.ArticleNumber = ArticleNumber;
	}

	public String getArticleGUID() {
		return this.ArticleGUID;
	}

	public void setArticleGUID(String ArticleGUID) {
		this.ArticleGUID = ArticleGUID;
	}

	public String getURL() {
		return this.URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

}
