/*
 * Fills a list with nine Brand entries, each built from two strings and an index from 0 to 8, and
 * returns that list.
 */
package app.message;

import java.util.ArrayList;

import model.Brand;

public class DeviceBrands {

    ArrayList<Brand> brands = new ArrayList<>();
    
    /**
     * Appends to the brands field rather than a fresh list, so a second call on the same object
     * returns 18 entries.
     */
    public ArrayList<Brand> buildBrands()
    {

        brands.add(new Brand("Samsung","samsung", 0));
        brands.add(new Brand("Oneplus", "oneplus", 1));
        brands.add(new Brand("Huawei", "huawei",  2));
        brands.add(new Brand("Asus", "asus",  3));
        brands.add(new Brand("Nokia", "nokia", 4));
        brands.add(new Brand("Lenovo", "lenovo",  5));
        brands.add(new Brand("Xiaomi", "xiaomi",  6));
        brands.add(new Brand("Google", "others",  7));
        brands.add(new Brand("Others", "others",  8));
        return brands;

    }
}
