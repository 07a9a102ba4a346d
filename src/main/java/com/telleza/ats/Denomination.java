/*
 * Pairs a quantity with a nominal value, set either directly or parsed from one
 * backslash-separated field of an event payload.
 */
package com.telleza.ats;

class Denomination {
	
	private int quantity;
	private int nominal;

	public void setQuantity(int q) {
		quantity=q;
	}

	public void setNominal(int n) {
		nominal=n;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getNominal() {
		return nominal;
	}
	
	
	public Denomination(int quantity, int nominal) {
		this.nominal=nominal;
		this.quantity=quantity;
	}

	public Denomination(String s) {
		// The regex matches a single backslash. Field 0 is the nominal and field 3 the quantity,
		// so a field with fewer than four parts, or with non-numeric text there, throws.
		String vars[]=s.split("\\\\");
		this.quantity=Integer.parseInt(vars[3]);
		this.nominal=Integer.parseInt(vars[0]);
	}

	public String toString() {
		return "Quantity " + quantity + " for " + nominal;
	}


}
