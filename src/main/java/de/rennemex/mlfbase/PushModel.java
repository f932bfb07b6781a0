/*
 * Data holder for one stored push message, read and written through PushModelDao by
 * GCMIntentService. Every field is boxed, so each one may be null. The two flags decide whether a
 * message's dialog is still pending.
 */
package de.rennemex.mlfbase;

public class PushModel {
	
	private Long id;
	private String FeatureName;
	private String Title;
	private String Message;
	/**
	 * Set from System.currentTimeMillis() when the message arrives.
	 */
	private Long DateTimeReceived;
	/**
	 * When this is true and DialogOpened is also true, GCMIntentService deletes the row at its
	 * next sweep.
	 */
	private Boolean ModuleWithMarkOpened;
	/**
	 * False only for newly stored vendor messages. The next incoming push sets it true on every
	 * row that survives the sweep.
	 */
	private Boolean DialogOpened;


	public PushModel() {}
	
	public PushModel(Long id) {
		this.id = id;
	}

	public PushModel(Long id, String FeatureName, String Title, String Message, Long DateTimeReceived, Boolean ModuleWithMarkOpened,
			Boolean DialogOpened) {
		this.id = id;
		this.FeatureName = FeatureName;
		this.Title = Title;
		this.Message = Message;
		this.DateTimeReceived = DateTimeReceived;
		this.ModuleWithMarkOpened = ModuleWithMarkOpened;
		this.DialogOpened = DialogOpened;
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

	public String getTitle() {
		return this.Title;
	}

	public void setTitle(String Title) {
		this.Title = Title;
	}

	public String getMessage() {
		return this.Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	public Long getDateTimeReceived() {
		return this.DateTimeReceived;
	}

	public void setDateTimeReceived(Long DateTimeReceived) {
		this.DateTimeReceived = DateTimeReceived;
	}

	public Boolean getModuleWithMarkOpened() {
		return this.ModuleWithMarkOpened;
	}

	public void setModuleWithMarkOpened(Boolean ModuleWithMarkOpened) {
		this.ModuleWithMarkOpened = ModuleWithMarkOpened;
	}

	public Boolean getDialogOpened() {
		return this.DialogOpened;
	}

	public void setDialogOpened(Boolean DialogOpened) {
		this.DialogOpened = DialogOpened;
	}

}
