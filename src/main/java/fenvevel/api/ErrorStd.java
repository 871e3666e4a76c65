/*
 * Builds a flat response record of string fields and serialises it to a JSON string through
 * getErrorStd. Three constructors fill it from different sources: ISOMsg fields looked up by
 * number, explicit arguments, or keys of a JSON object, with ccrUtilFormat.getValueNotNull applied
 * to looked-up values. getErrorStd emits the same fifteen keys every time, passing pan through
 * ccrUtilFormat.formatPANtoPOS first.
 */
package fenvevel.api;

import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOMsg;

import org.json.simple.JSONObject;

public class ErrorStd {
	/**
	 * Every field starts as "", so a field a constructor does not assign is output as "" rather
	 * than null.
	 */
	private String mensaje="";
	private String code="";
	private String monto="";
	private String terminal="";
	private String ref="";
	private String fecha="";
	private String hora="";
	private String reverso="";
	private String pan="";
	private String card_type="";
	private String lote="";
	private String trace="";
	private String codigo_autorizacion="";
	private String tipo_tarjeta="";
	
	/**
	 * Takes code before mensaje, the reverse of the eleven-argument constructor, so swapping them
	 * swaps the output keys. Values come from ISO fields 4, 12, 13, 41, 62, 2 and 11; tipo_tarjeta
	 * and codigo_autorizacion stay "".
	 */
	public ErrorStd(String code,String mensaje, ISOMsg data,String reverso,String lote ) {
		this.mensaje=mensaje;
		this.code=code;
		this.reverso=reverso;
		
		this.monto=ccrUtilFormat.getValueNotNull(data, "4");
		this.hora=ccrUtilFormat.getValueNotNull(data, "12");
		this.fecha=ccrUtilFormat.getValueNotNull(data, "13");		
		this.terminal=ccrUtilFormat.getValueNotNull(data, "41");
		this.ref=ccrUtilFormat.getValueNotNull(data, "62");
		this.pan=ccrUtilFormat.getValueNotNull(data, "2");		
		this.lote=lote;
		this.trace=ccrUtilFormat.getValueNotNull(data, "11");
	}
	
	/**
	 * Stores every argument as given, with no null guard, so a null passed here reaches the JSON
	 * as null; tipo_tarjeta and codigo_autorizacion stay "".
	 */
	public ErrorStd(String mensaje,String code,String monto, String terminal, String ref, String fecha, String hora,String reverso,String pan,String lote,String trace) {
		this.mensaje=mensaje;
		this.code=code;				
		this.monto=monto;		
		this.terminal=terminal;
		this.ref=ref;
		this.fecha=fecha;
		this.hora=hora;		
		this.reverso=reverso;
		this.pan=pan;
		this.lote=lote;
		this.trace=trace;
	}

	/**
	 * Same code-then-mensaje order as the ISOMsg constructor; the remaining values are read from
	 * the JSON object by key.
	 */
	public ErrorStd(String code,String mensaje,JSONObject data ) {
		this.mensaje=mensaje;
		this.code=code;
		this.reverso=reverso;
		
		// monto is passed through amountFormat before the null guard, unlike the other keys, which
		// are cast straight to String.
		this.monto=ccrUtilFormat.getValueNotNull(ccrUtilFormat.amountFormat(data.get("monto")));
		this.hora=ccrUtilFormat.getValueNotNull((String)data.get("hora"));
		this.fecha=ccrUtilFormat.getValueNotNull((String)data.get("fecha"));		
		
		// When both keys are present the later check wins: terminal overrides numTerminal, and
		// likewise tarjeta overrides nuTarjeta below.
		if(data.containsKey("numTerminal")){
			this.terminal=ccrUtilFormat.getValueNotNull((String)data.get("numTerminal"));
		}
		if(data.containsKey("terminal")){
			this.terminal=ccrUtilFormat.getValueNotNull((String)data.get("terminal"));
		}
		this.ref=ccrUtilFormat.getValueNotNull((String)data.get("reference"));
		
		if(data.containsKey("nuTarjeta")){
			this.pan=ccrUtilFormat.getValueNotNull((String)data.get("nuTarjeta"));
		}
		if(data.containsKey("tarjeta")){
			this.pan=ccrUtilFormat.getValueNotNull((String)data.get("tarjeta"));
		}
		
		if(data.containsKey("codigo_autorizacion")){
			this.codigo_autorizacion=ccrUtilFormat.getValueNotNull((String)data.get("codigo_autorizacion"));
		}
		this.lote=ccrUtilFormat.getValueNotNull((String)data.get("lote"));
		this.trace=ccrUtilFormat.getValueNotNull((String)data.get("trace"));
		this.tipo_tarjeta=ccrUtilFormat.getValueNotNull((String)data.get("tipo_tarjeta"));
	}
	
	
	
	
	

	public String getPan() {
		return pan;
	}
	public void setPan(String pan) {
		this.pan = pan;
	}
	public String getMonto() {
		return monto;
	}
	public void setMonto(String monto) {
		this.monto = monto;
	}
	public String getTerminal() {
		return terminal;
	}
	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}
	public String getRef() {
		return ref;
	}
	public void setRef(String ref) {
		this.ref = ref;
	}
	
	public String getFecha() {
		return fecha;
	}
	public void setFecha(String fecha) {
		this.fecha = fecha;
	}
	public String getHora() {
		return hora;
	}
	public void setHora(String hora) {
		this.hora = hora;
	}
	
	/**
	 * Output keys differ from field names: pan becomes tarjeta, mensaje desc_respuesta and code
	 * codigo_respuesta, while mti and batch_json are always a single space.
	 */
	public String getErrorStd(){
		JSONObject main = new JSONObject();
      
        main.put("mti"," ");
        main.put("lote",lote);
        main.put("tarjeta",ccrUtilFormat.formatPANtoPOS(pan));
        main.put("monto",monto);
        main.put("terminal",terminal);
        main.put("trace",trace);
        main.put("tipo_tarjeta",tipo_tarjeta);
        main.put("ref",ref);
        main.put("fecha",fecha);
        main.put("hora",hora);
        main.put("desc_respuesta",mensaje);
        main.put("codigo_respuesta",code);
        main.put("codigo_autorizacion",codigo_autorizacion);
        
		main.put("batch_json"," ");
		main.put("reverso_json",reverso);
		return main.toJSONString();
	}
}
