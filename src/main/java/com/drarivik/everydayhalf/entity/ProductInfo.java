/*
 * Serializable product record holding listing text, prices, image links, shop, purchase link and
 * like state. Most setters store values unchanged; the description and short intro pass through
 * StringUtils.removeHtmlTag, and the image URL is trimmed. changeLiked keeps the liked flag and
 * user_like counter in step, while setLiked and setUserloveCount each set only one of them.
 * isEmpty judges a record blank by three identifying fields, and printProduct writes most fields
 * to the debug log.
 */
package com.drarivik.everydayhalf.entity;

import android.text.TextUtils;

import com.drarivik.utils.LogUtils;
import com.drarivik.utils.StringUtils;

import java.io.Serializable;

public class ProductInfo implements Serializable {

	private static final long serialVersionUID = 8805011240823090684L;
	private String custom_titles = null; 
	private String custom_price = null;
	private String custom_image = null;
	private int user_like = 0; 
	private int id = 0;	
	private String custom_product_business = null;
	private String custom_desc = null;
	private String custom_billing_link = null;
	private String custom_price_desc = null;
	private String custom_bigimages = null;	
	private String update_time = null;
	private String product_shortintro = null;
	private boolean liked = false;
	private String m_productId = null;
	private String sale_price_desc = null;
	/**
	 * -1 means no list position has been recorded yet.
	 */
	private int index = -1; //List标记index
	private String goods_id = null; 	//商品id
	private int origin_provider = 0; 	//产品所属供应商
	private String original_price = null; //原价
	
	public void setOriginalPrice(String price){
		original_price = price;
	}
	
	public String getOriginalPrice(){
		return original_price;
	}
	
	public void setProvider(int category){
		origin_provider = category;
	}
	
	public int getProvider(){
		return origin_provider;
	}
	
	public void setGoodsId(String id){
		goods_id = id;
	}
	
	public String getGoodsId(){
		return goods_id;
	}
	
	public void setIndex(int pos){
		index = pos;
	}
	
	public int getIndex(){
		return index;
	}
	
	public void setSalePriceDesc(String desc){
		sale_price_desc = desc;
	}
	
	public String getSalePriceDesc(){
		return sale_price_desc;
	}
	
	public void setProductId(String id){
		m_productId = id;
	}

	public String getProductId(){
		return m_productId;
	}
	
	public boolean isLiked(){
		return liked;
	}
	
	public void setLiked(boolean bLove){
		liked = bLove;
	}
	
	/**
	 * Flips liked first, then moves the count by the new state: from false with user_like 10 it
	 * becomes true and 11, and a second call gives false and 10.
	 */
	public void changeLiked(){
		liked = !liked;
		
		if(liked)
			user_like += 1;
		else
			user_like -= 1;
	}
		
	public void setShortInfo(String info){
		// Stores the tag-stripped text, so getShortInfo returns the cleaned text, not the raw
		// input.
		product_shortintro = StringUtils.removeHtmlTag(info);
	}
	
	public String getShortInfo(){
		return product_shortintro;
	}
	
	public void setUpdateTime(String time){
		update_time = time;
	}

	public String getUpdateTime(){
		return update_time;
	}
	
	public void setImageList(String url){
		custom_bigimages = url;
	}
	
	public String getImageList(){
		return custom_bigimages;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public int getId(){
		return this.id;
	}
	
	public void setTitle (String title){
		custom_titles = title;
	}
	
	public String getTitle(){
		return custom_titles;
	}
	
	public void setPrice(String price){
		custom_price = price;
	}
	
	public String getPrice(){
		return custom_price;
	}
	
	public void setImageUrl(String url){
		// Null is stored as is because calling trim on it would throw; any other value loses outer
		// whitespace, so " a.jpg " is kept as "a.jpg".
		if (url == null)
			custom_image = url;
		else
			custom_image = url.trim();
	}
	
	public String getImageUrl(){
		return custom_image;
	}
	
	public void setUserloveCount(int loveCount){
		user_like = loveCount;
	}
	
	public int getUserLoveCount(){
		return user_like;
	}
	
	public void setShop(String shop){
		custom_product_business = shop;
	}
	
	public String getShop(){
		return custom_product_business;
	}
	
	public void setDesc(String info){
		custom_desc = StringUtils.removeHtmlTag(info);
	}
	
	public String getDesc(){
		return custom_desc;
	}
	
	public void setUrl(String url){
		custom_billing_link = url;
	}
	
	public String getUrl(){
		return custom_billing_link;
	}
	
	public void setPriceDesc(String desc){
		custom_price_desc = desc;
	}
	
	public String getPriceDesc(){
		return custom_price_desc;
	}
	
	public boolean isEmpty(){
		// True only when goods id, title and billing link are all null or empty; price, image and
		// the other fields are not consulted.
		return (TextUtils.isEmpty(goods_id)
				&& TextUtils.isEmpty(custom_titles)
				&& TextUtils.isEmpty(custom_billing_link));
	}
	
	public static void printProduct(ProductInfo item){
		// Reads fields directly and logs no sale_price_desc, index, goods_id, origin_provider or
		// original_price; item must be non-null.
		LogUtils.d("\n custom_titles:" + item.custom_titles + 
				   "\n custom_price:"+ item.custom_price +
				   "\n custom_image:"+item.custom_image+
				   "\n user_like:"+item.user_like+
				   "\n id:"+item.id+
				   "\n custom_product_business:"+item.custom_product_business+
				   "\n custom_desc:"+item.custom_desc+
				   "\n custom_billing_link:"+item.custom_billing_link+
				   "\n custom_price_desc:"+item.custom_price_desc+
				   "\n custom_bigimages:"+item.custom_bigimages+
				   "\n update_time:"+item.update_time+
				   "\n product_shortintro:"+item.product_shortintro+
				   "\n liked:"+item.liked+
				   "\n m_productId:"+item.m_productId);
	}
}
