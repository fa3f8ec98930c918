/*
 * Serializable record for one photo: its id, image path, the gallery it belongs to by id and name,
 * a count and a chosen flag. Being serializable lets a whole list of them travel through fragment
 * arguments.
 */
package com.drarivik.everydayhalf.entity;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
	
	private static final long serialVersionUID = -3971667863171302423L;
	private int m_id= 0;
	private String m_imgPath = null;
	private int m_idGallery = 0;
	private String m_galleryName = null;
	private int m_count = 0;
	/**
	 * Selection mark that PhotoFragment toggles on grid taps and counts against its limit of five.
	 */
	private boolean m_bChoose = false;
	
	public void setChoose(boolean bChoose){
		this.m_bChoose = bChoose;
	}
	
	public boolean isChoose(){
		return this.m_bChoose;
	}
	
	public void setId(int id){
		this.m_id = id;
	}
	
	public int getId(){
		return this.m_id;
	}
	
	public void setImagePath(String imgPath){
		this.m_imgPath = imgPath;
	}
	
	public String getImagePath(){		
		return this.m_imgPath;
	}
	
	public void setGalleryId(int idGallery){
		this.m_idGallery = idGallery;
	}
	
	public int getGalleryId(){
		return this.m_idGallery;
	}
	
	public void setGalleryName(String name){
		this.m_galleryName =  name;
	}
	
	public String getGalleryName(){
		return this.m_galleryName;
	}
	
	public void setCount(int count){
		m_count = count;
	}
	
	public int getCount(){
		return m_count;
	}

}
