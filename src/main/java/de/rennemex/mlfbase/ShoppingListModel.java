/*
 * Holds one SHOPPING_LIST_MODEL row for ShoppingListModelDao, which reads and writes its twelve
 * fields in declaration order. Each field is boxed, so null means the column is SQL NULL. The
 * class only stores values; it checks no field and relates none to another.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "SHOPPING_LIST_MODEL".
 */
public class ShoppingListModel {
	
	/**
	 * Null until inserted, then the SQLite row id written back by
	 * ShoppingListModelDao.updateKeyAfterInsert.
	 */
	private Long id;
	private String ItemName;
	/**
	 * Nothing in this class keeps Quantity between MinQuantity and MaxQuantity or a multiple of
	 * QuantityStep; any such rule lives with the callers.
	 */
	private Integer Quantity;
	private Integer MinQuantity;
	private Integer MaxQuantity;
	private Integer QuantityStep;
	private String QuantityUnit;
	private String Origin;
	/**
	 * Stored as a plain Integer; this class gives its values no meaning.
	 */
	private Integer CellMode;
	private String ArticleGuid;
	private String FromModule;
	private String EanNumber;

	public ShoppingListModel() {}
	
	/**
	 * Builds an entity carrying only its key; every other field is null.
	 */
	public ShoppingListModel(Long id) {
		this.id = id;
	}

	/**
	 * Arguments follow the field order above.
	 */
	public ShoppingListModel(Long id, String ItemName, Integer Quantity, Integer MinQuantity, Integer MaxQuantity,
			Integer QuantityStep, String QuantityUnit, String Origin, Integer CellMode, String ArticleGuid,
			String FromModule, String EanNumber) {
		this.id = id;
		this.ItemName = ItemName;
		this.Quantity = Quantity;
		this.MinQuantity = MinQuantity;
		this.MaxQuantity = MaxQuantity;
		this.QuantityStep = QuantityStep;
		this.QuantityUnit = QuantityUnit;
		this.Origin = Origin;
		this.CellMode = CellMode;
		this.ArticleGuid = ArticleGuid;
		this.FromModule = FromModule;
		this.EanNumber = EanNumber;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getItemName() {
		return this.ItemName;
	}

	public void setItemName(String ItemName) {
		this.ItemName = ItemName;
	}

	public Integer getQuantity() {
		return this.Quantity;
	}

	public void setQuantity(Integer Quantity) {
		this.Quantity = Quantity;
	}

	public Integer getMinQuantity() {
		return this.MinQuantity;
	}

	public void setMinQuantity(Integer MinQuantity) {
		this.MinQuantity = MinQuantity;
	}

	public Integer getMaxQuantity() {
		return this.MaxQuantity;
	}

	public void setMaxQuantity(Integer MaxQuantity) {
		this.MaxQuantity = MaxQuantity;
	}

	public Integer getQuantityStep() {
		return this.QuantityStep;
	}

	public void setQuantityStep(Integer QuantityStep) {
		this.QuantityStep = QuantityStep;
	}

	public String getQuantityUnit() {
		return this.QuantityUnit;
	}

	public void setQuantityUnit(String QuantityUnit) {
		this.QuantityUnit = QuantityUnit;
	}

	public String getOrigin() {
		return this.Origin;
	}

	public void setOrigin(String Origin) {
		this.Origin = Origin;
	}

	public Integer getCellMode() {
		return this.CellMode;
	}

	public void setCellMode(Integer CellMode) {
		this.CellMode = CellMode;
	}

	public String getArticleGuid() {
		return this.ArticleGuid;
	}

	public void setArticleGuid(String ArticleGuid) {
		this.ArticleGuid = ArticleGuid;
	}

	public String getFromModule() {
		return this.FromModule;
	}

	public void setFromModule(String FromModule) {
		this.FromModule = FromModule;
	}

	public String getEanNumber() {
		return this.EanNumber;
	}

	public void setEanNumber(String EanNumber) {
		this.EanNumber = EanNumber;
	}

}
