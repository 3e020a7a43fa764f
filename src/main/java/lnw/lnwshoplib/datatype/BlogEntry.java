package lnw.lnwshoplib.datatype;

import java.io.Serializable;

public class BlogEntry implements Serializable {
    /**
     * In the R.string.blog_format form.
     */
    public String pubDate;
}
