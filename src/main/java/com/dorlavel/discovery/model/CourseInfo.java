package com.dorlavel.discovery.model;

import java.io.Serializable;

/**
 * One magazine in the lists. startTime is the magazine id, name the product id, endTime the
 * download token, status the cover file, remark the state ("None", "Purchased", "Installed"...);
 * num is the issue number; count is the download/install percent.
 */
public class CourseInfo implements Serializable {
    /**
     * All public fields are String, Integer or boolean, which keeps the class serializable.
     */
    public String name;
    public String startTime;
    public String endTime;
    public String status;
    public String type;
    public String avatar;
    public String description;
    public String remark;
    public Integer level;
    public Integer year;
    public Integer month;
    public Integer num;
    /**
     * In the tests, an enabled issue is the free one and has the remark "Free".
     */
    public boolean enabled;
    private int count;

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public Integer getYear() {
        return year;
    }
}
