/*
 * Mutable carrier from a Formatter init method to fromTemplateJSONtoISOMsg. Each field starts as
 * an empty string, so a getter returns null only after a setter was given null.
 */
package fenvevel.api;

/**
 * What the init* methods of Formatter hand back: the template JSON, the MTI and the pcode.
 */
public class PreTempObj {
	private String isoJson = "";
	private String transactionCode = "";
	private String processCode = "";

	public String getIsoJson() {
		return isoJson;
	}
	public void setIsoJson(String isoJson) {
		this.isoJson = isoJson;
	}
	public String getTransactionCode() {
		return transactionCode;
	}
	public void setTransactionCode(String transactionCode) {
		this.transactionCode = transactionCode;
	}
	public String getProcessCode() {
		return processCode;
	}
	public void setProcessCode(String processCode) {
		this.processCode = processCode;
	}
}
