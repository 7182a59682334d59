/*
 * Carries one link between a PLU and scales to the GUI as plain fields with a getter and setter
 * for each. The action, status and error kind are held as strings, not as enum values, so whoever
 * fills them decides the text.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;
import java.util.Date;

/**
 * Связь PLU с весами для GUI: действие, статус и ошибки - именами констант.
 */
public class LinkPLUtoScalesVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String actionType;
	private String status;
	private String exceptionType;
	private String fullBarCode;
	private int number;
	/**
	 * Price and exPrice are plain ints; nothing here sets their unit or scale.
	 */
	private int price;
	private int exPrice;
	/**
	 * The getter and setter share this Date object itself, so a caller that changes the returned
	 * Date changes this link too.
	 */
	private Date timeSending;
	private String lastErrorCode;
	private String lastErrorType;

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public String getFullBarCode() {
		return fullBarCode;
	}

	public void setFullBarCode(String fullBarCode) {
		this.fullBarCode = fullBarCode;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getExPrice() {
		return exPrice;
	}

	public void setExPrice(int exPrice) {
		this.exPrice = exPrice;
	}

	public Date getTimeSending() {
		return timeSending;
	}

	public void setTimeSending(Date timeSending) {
		this.timeSending = timeSending;
	}

	public String getLastErrorCode() {
		return lastErrorCode;
	}

	public void setLastErrorCode(String lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	public String getLastErrorType() {
		return lastErrorType;
	}

	public void setLastErrorType(String lastErrorType) {
		this.lastErrorType = lastErrorType;
	}
}
