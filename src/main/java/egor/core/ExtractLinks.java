/*
 * Reads RSS or Atom feeds with ROME, from HTTP(S) URLs or local files, and prints each entry's
 * links to standard output, one per line, after the entry's updated time in milliseconds. main
 * parses the command line and calls load for every -f value. load picks HTTP or file input by the
 * URL prefix and passes the resulting stream to loadStream, which prints the feed title to
 * standard error. Each HTTP load builds and closes its own client through open, and the optional
 * proxy is applied per request.
 */
package egor.core;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndLink;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

public class ExtractLinks implements Closeable {

    private static final Logger LOG = Logger.getLogger(ExtractLinks.class.getName());

    /**
     * Proxy set on every HTTP request made by load; null means requests go direct. Only the
     * constructors assign it.
     */
    private final HttpHost proxy;

    public static void main(String[] args) throws IOException, FeedException {

        Options options = new Options();

        Option help = new Option("help", "print this message");
        Option rssFile = Option.builder("f")
                .longOpt("rss-file")
                .argName("FILENAME/URL")
                .hasArg()
                .desc("input RSS URL/filename")
                .build();
        options.addOption(help);
        options.addOption(rssFile);

        try {
            CommandLineParser parser = new DefaultParser();

            CommandLine cli = parser.parse(options, args);

            if (cli.hasOption(help.getOpt())) {
                help(options);
                return;
            }

            // getOptionValues collects every -f occurrence, so "-f a.xml -f b.xml" yields two
            // entries, loaded in that order; it is null when -f is absent, which selects the
            // built-in feed.
            String[] file = cli.getOptionValues(rssFile.getOpt());

            // try-with-resources closes fr after all loads; an IOException or FeedException from
            // one load stops the remaining ones and propagates out of main.
            try (ExtractLinks fr = new ExtractLinks()) {
                if (file == null) {
                    fr.load("http://stackoverflow.com/feeds/tag?tagnames=rome");
                } else {
                    for (String f : file) {
                        fr.load(f);
                    }
                }
            }

        } catch (ParseException ex) {
            // An unknown option or an -f without a value ends here: the usage is printed and main
            // returns normally.
            help(options);
        }
    }

    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(ExtractLinks.class.getName(), options, true);
    }

    protected ExtractLinks(HttpHost proxy) {
        this.proxy = proxy;
    }

    public ExtractLinks(String proxySpec) {
        this(HttpHost.create(proxySpec));
    }

    public ExtractLinks() {
        this((HttpHost) null);
    }

    public void load(final String url) throws IOException, FeedException {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            // A new client and connection pool are created and closed for each call, so nothing is
            // reused between loads.
            try (final CloseableHttpClient client = open()) {
                final HttpGet httpRequest = new HttpGet(url);
                if (proxy != null) {
                    final RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                    httpRequest.setConfig(config);
                }

                // The status is only logged; the response body is handed to loadStream whatever
                // the status is.
                try (final CloseableHttpResponse httpResponse = client.execute(httpRequest)) {
                    int status = httpResponse.getStatusLine().getStatusCode();
                    LOG.log(Level.INFO, "Status {0} on {1}", new Object[]{status, url});
                    try (InputStream stream = httpResponse.getEntity().getContent()) {
                        loadStream(stream);
                    }
                }
            }
        } else {
            // Any other string is opened as a local file path; a missing file raises
            // FileNotFoundException.
            try (InputStream stream = new BufferedInputStream(new FileInputStream(url))) {
                loadStream(stream);
            }
        }
    }

    private void loadStream(InputStream stream) throws IllegalArgumentException, FeedException, IOException {
        final SyndFeedInput input = new SyndFeedInput();
        // XmlReader works out the character encoding from the stream before ROME parses it as RSS
        // or Atom.
        final SyndFeed feed = input.build(new XmlReader(stream));

        System.err.println(feed.getTitleEx());

        for (final SyndEntry entry : feed.getEntries()) {

            // Entries without an updated date are still printed, with 0 as their timestamp.
            long timestamp = entry.getUpdatedDate() == null ? 0 : entry.getUpdatedDate().getTime();

            // The main link and the link list are printed separately, and nothing removes
            // duplicates between them, so the same URL can appear twice.
            String link = entry.getLink();
            if (link != null) {
                System.out.println(timestamp + " " + link);
            }

            List<SyndLink> links = entry.getLinks();
            if (links != null) {
                for (SyndLink l : links) {
                    System.out.println(timestamp + " " + l.getHref());
                }
            }
        }

    }

    /**
     * Checked SSL setup exceptions are logged here rather than propagated, and null is returned in
     * that case.
     */
    private CloseableHttpClient open() {
        LOG.log(Level.INFO, "Discarded initialize()");
        try {
            return acceptsUntrustedCertsHttpClient();
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, "cannot create HTTP client", ex);
        }
        return null;
    }

    /**
     * The https entry in the registry is what governs TLS connections, because the builder only
     * uses its own SSL settings when it creates the connection manager itself.
     */
    private CloseableHttpClient acceptsUntrustedCertsHttpClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        LOG.log(Level.INFO, "Discarded acceptsUntrustedCertsHttpClient");

        HttpClientBuilder builder = HttpClientBuilder.create();

        // uses the platform's default trust material and hostname verification
        SSLContext sslContext = SSLContexts.createDefault();
        builder.setSSLContext(sslContext);

        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

        Registry<ConnectionSocketFactory> socketFactoryRegistry
                = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build();
        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        builder.setConnectionManager(connMgr);

        return builder.build();
    }

    /**
     * Nothing to release, since each client is opened and closed inside its load call.
     */
    @Override
    public void close() throws IOException {
    }
}
