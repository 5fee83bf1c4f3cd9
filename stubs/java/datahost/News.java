package datahost;

import static datahost.DataHost.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The data host's news: headlines (XML, paged, by stock or category), a story (XML and the HTML page
 * the article screen shows), commentary list and content (XML), financial articles (delimited, and
 * an article's page), research report pages and the news count of stocks.
 */
class News {

    // NEWS fields
    private static final int ID = 0, TIME = 1, SOURCE = 2, CATEGORY = 3, CODE = 4, TITLE = 5, CONTENT = 6;

    static void register(DataHost host) {
        MarketData data = host.data;
        String aid = "/apps/data/iphone/";

        // <News><TotalPageCount/><Headline><NewsID/><Source/><DateTime/><Title/></Headline>...</News>
        DataHost.Handler headlines = req -> {
            String symbol = req.get("symbol");
            String category = req.get("categoryid", "");
            List<String[]> found = new ArrayList<String[]>();
            for (String[] news : data.all("NEWS")) {
                if (symbol != null ? Integer.parseInt(symbol) == Integer.parseInt(news[CODE])
                        : category.isEmpty() || category.equals("0") || category.equals(news[CATEGORY])) {
                    found.add(news);
                }
            }
            int size = req.getInt("pagesize", 0) > 0 ? req.getInt("pagesize", 0) : 20;
            int page = req.getInt("pageno", 1);
            if (found.isEmpty() || (page - 1) * size >= found.size()) {
                return "<News><error_code>1</error_code></News>";
            }
            StringBuilder out = new StringBuilder("<News><TotalPageCount>")
                    .append((found.size() + size - 1) / size).append("</TotalPageCount>");
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                String[] news = found.get(i);
                out.append("<Headline><NewsID>").append(news[ID]).append("</NewsID><Source>").append(news[SOURCE])
                        .append("</Source><DateTime>").append(news[TIME]).append("</DateTime><Title>")
                        .append(xml(news[TITLE])).append("</Title></Headline>");
            }
            return out.append("</News>").toString();
        };
        host.on(aid + "getdbnewsheadline.ashx", headlines);
        host.on(aid + "getrtnewsheadline.ashx", headlines);
        host.on(aid + "getdelaynewsheadline.ashx", headlines);
        // <News><NewsID/><DateTime/><Title/><Content/></News>
        DataHost.Handler content = req -> {
            String[] news = data.find("NEWS", ID, req.get("newsid", ""));
            if (news == null) {
                return "<News><error_code>1</error_code></News>";
            }
            return "<News><NewsID>" + news[ID] + "</NewsID><DateTime>" + news[TIME] + "</DateTime><Title>"
                    + xml(news[TITLE]) + "</Title><Content>" + xml(news[CONTENT]) + "</Content></News>";
        };
        host.on(aid + "getdbnewscontent.ashx", content);
        // the article page: the ids and script functions the article screen reads and calls
        host.on(aid + "news/newscontent.aspx", req -> {
            String[] news = data.find("NEWS", ID, req.get("newsid", ""));
            if (news == null) {
                return null;
            }
            return "<html><head><script>function getHTMLbyID(id){AndroidFunction.getHTMLbyID("
                    + "document.getElementById(id).innerHTML);}function getPhotoJson(){AndroidFunction.getPhotoJson('[]');}"
                    + "function updateFontSizeLevel(l){document.body.style.fontSize=(14+2*l)+'px';}</script></head><body>"
                    + "<h3 id=\"news_header\">" + xml(news[TITLE]) + "</h3><div id=\"news_timestamp\">" + news[TIME]
                    + "</div><div id=\"news_source\">" + news[SOURCE] + "</div><div id=\"news_content\">"
                    + xml(news[CONTENT]) + "</div><a id=\"news_mainsitelnk\" href=\"\"></a></body></html>";
        });
        host.on(aid + "getrtnewscontent.ashx", content);
        // quality#time#code;news count today|...
        host.on(aid + "getnewsindicator.ashx", req -> {
            StringBuilder out = new StringBuilder("D#" + DataHost.now("yyyy/MM/dd HH:mm") + "#");
            String[] codes = req.get("symbol", "").split(",");
            String today = Lists.today();
            for (int i = 0; i < codes.length; i++) {
                int count = 0;
                for (String[] news : data.all("NEWS")) {
                    if (news[CODE].equals(codes[i].trim()) && news[TIME].startsWith(today)) {
                        count++;
                    }
                }
                out.append(i > 0 ? "|" : "").append(codes[i].trim()).append(';').append(count);
            }
            return out.toString();
        });

        // <Commentary><TotalPageCount/><Headline>11 children, no white space</Headline>...
        host.on(aid + "getcommentary.ashx", req -> {
            List<String[]> all = data.all("COMMENTARY");
            int size = req.getInt("pagesize", 10), page = req.getInt("pageno", 1);
            if ((page - 1) * size >= all.size()) {
                return "<Commentary><error_code>1</error_code></Commentary>";
            }
            StringBuilder out = new StringBuilder("<Commentary><TotalPageCount>")
                    .append((all.size() + size - 1) / size).append("</TotalPageCount>");
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
                out.append(commentary(all.get(i)));
            }
            return out.append("</Commentary>").toString();
        });
        host.on(aid + "getcommentarycontent.ashx", req -> {
            String[] c = data.find("COMMENTARY", 0, req.get("newsid", ""));
            return c == null ? "<Commentary><error_code>1</error_code></Commentary>"
                    : "<Commentary>" + commentary(c) + "</Commentary>";
        });
        // quality#id;title;summary;time|... (the page size asked for)
        host.on(aid + "getfinarticlecdf.ashx", req -> {
            List<String> rows = new ArrayList<String>();
            for (String[] a : data.all("ARTICLE")) {
                if (rows.size() < req.getInt("pagesize", 10)) {
                    rows.add(a[0] + ";" + a[3] + ";" + a[3] + ";" + a[1]);
                }
            }
            return rows.isEmpty() ? "1" : "D#" + String.join("|", rows);
        });
        // an article's page
        host.on(aid + "finarticle/facontent.aspx", req -> {
            String[] a = data.find("ARTICLE", 0, req.get("artid", ""));
            return a == null ? null : "<html><body><h3>" + xml(a[3]) + "</h3><div>" + a[1] + "</div></body></html>";
        });
        // the research reports of a category (catg; the secure page: category 7)
        DataHost.Handler research = req -> {
            String category = req.path.equals("/research") ? "7" : req.get("catg", "1");
            StringBuilder out = new StringBuilder("<html><body><ul>");
            for (String[] r : data.all("RESEARCH")) {
                if (r[0].equals(category)) {
                    out.append("<li>").append(r[1]).append(' ').append(xml(r[2])).append("</li>");
                }
            }
            return out.append("</ul></body></html>").toString();
        };
        for (String path : new String[] { "/mobileapp/research.aspx", "/gb/mobileapp/research.aspx",
                "/en/mobileapp/research.aspx", "/research" }) {
            host.on(path, research);
        }
    }

    // COMMENTARY: id|time|product type|title|content|institution|commentator
    private static String commentary(String[] c) {
        String[] tags = { "ID", "DateTime", "ProductType", "Title", "Content", "PdfLink", "Institution",
                "Commentator", "Post", "Photo", "WebSite" };
        String[] values = { c[0], c[1], c[2], c[3], c[4], "", c[5], c[6], "Analyst", "", "" };
        StringBuilder out = new StringBuilder("<Headline>");
        for (int i = 0; i < tags.length; i++) {
            out.append('<').append(tags[i]).append('>').append(xml(values[i])).append("</").append(tags[i]).append('>');
        }
        return out.append("</Headline>").toString();
    }
}
