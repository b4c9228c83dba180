/*
 * Plain mutable bean with no logic: setters store their argument and getters return the field
 * unchanged, so any time left unset reads back as null.
 */
package com.evrolix.utility.indianrail.model;

import java.util.Date;

/**
 * One stop of a train's run: scheduled arrival and departure (sta, std) and the actual ones (ata,
 * atd).
 */
public class Station {

	private String code;
	private String name;
	private int distanceFromSrc;
	private boolean stop;
	/**
	 * The four times are java.util.Date objects, and the getters return the same object, so a
	 * caller that changes one changes this stop's time.
	 */
	private Date sta;
	private Date std;
	private Date ata;
	private Date atd;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDistanceFromSrc(int distanceFromSrc) {
		this.distanceFromSrc = distanceFromSrc;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public Date getSta() {
		return sta;
	}

	public void setSta(Date sta) {
		this.sta = sta;
	}

	public Date getStd() {
		return std;
	}

	public void setStd(Date std) {
		this.std = std;
	}

	public Date getAta() {
		return ata;
	}

	public Date getAtd() {
		return atd;
	}
}
