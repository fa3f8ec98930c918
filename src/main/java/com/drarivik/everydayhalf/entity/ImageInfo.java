package com.drarivik.everydayhalf.entity;

/**
 * One banner slide: its picture, the title and the page a tap opens.
 */
public class ImageInfo {
	
	private String imgUrl = null;
	private String title = null;
	private String url = null;
	
	public void setImgUrl(String imgUrl){
		this.imgUrl = imgUrl;
	}
	
	public String getImgUrl(){
		return imgUrl;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return title;
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return url;
	}
}
