/*
 * Plain holder for a place's country, province, city and city code strings; every field starts
 * null and is only read or replaced through its paired getter and setter, with no checks or
 * conversion.
 */
package com.drarivik.everydayhalf.entity;

public class LocationInfo {
	
	private String country = null;		//国家
	private String province = null;		//省份		
	private String city = null;			//城市
	private String cityCode = null;		//城市编号
	
	public void setCountry(String strCountry){
		this.country = strCountry;
	}
	
	public String getCountry(){
		return this.country;
	}
	
	public void setProvince(String strProvince){
		province = strProvince;
	}
	
	public String getProvince(){
		return province;
	}
	
	public void setCity(String strCity){
		city = strCity;
	}
	
	public String getCity(){
		return city;
	}
	
	public void setCityCode(String strCityCode){
		cityCode = strCityCode;
	}
	
	public String getCityCode(){
		return cityCode;
	}
}
