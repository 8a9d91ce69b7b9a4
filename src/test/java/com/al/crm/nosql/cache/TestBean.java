package com.al.crm.nosql.cache;

/**
 * A bean the tests keep in a cache, stored as JSON.
 */
public class TestBean {
    public String name;
    public int count;

    public TestBean() {
    }

    public TestBean(String name, int count) {
        this.name = name;
        this.count = count;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TestBean && ((TestBean) other).name.equals(name) && ((TestBean) other).count == count;
    }

    @Override
    public int hashCode() {
        return name.hashCode() + count;
    }
}
