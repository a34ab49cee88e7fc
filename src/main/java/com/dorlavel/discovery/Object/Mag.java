/*
 * Magazine issue record with a product id, a version, titles, a summary, the year, month and issue
 * number, a price, a cover url, a discount and a free flag. It also carries a download state that
 * starts at None. magID builds a short issue key from the year and month.
 */
package com.dorlavel.discovery.Object;

public class Mag {
    public enum DownloadStatus{
        None,Waiting,Downloading,Unziping,Downloaded
    }

    public String productId;
    public Integer version;
    public String title;
    public String titleEn;
    public String summary;
    public Integer year;
    public Integer month;
    public Integer num;
    public Integer price;
    public String coverUrl;
    public Float Discount;
    public boolean isFree;

    public DownloadStatus downloadStatus = DownloadStatus.None;

    /**
     * Takes the year from its third character onward and pads the month to two digits, so year
     * 2018 and month 3 give "1803". It throws if year or month is null, and substring throws for a
     * year shorter than two characters.
     */
    public String magID(){
        return year.toString().substring(2) + (month<10 ? "0" + month.toString() : month.toString());
    }

    public Mag(){
    }

    public String getProductID(){
        return this.productId;
    }
    public void setProductID(String productID){
    }

    public Integer getYear(){
        return this.year;
    }
    public void setYear(Integer year){
    }

    public Integer getMonth(){
        return this.month;
    }
    public void setMonth(Integer month){
    }

    public Integer getNumber(){
        return this.num;
    }
    public void setNumber(Integer number){
    }

    public Integer getPrice(){
        return this.price;
    }
    public void setPrice(Integer price){
    }

    public String getTitle(){
        return this.title;
    }
    public void setTitle(String title){
    }

    public String getTitle_EN(){
        return this.titleEn;
    }
    public void setTitleEn(String titleEn){
    }

    public String getSummary(){
        return this.summary;
    }
    public void setSummary(String summary){
    }

    public void setCoverUrl(String url){
        this.coverUrl = url;
    }
    public String getCoverUrl(){
        return this.coverUrl;
    }
}
