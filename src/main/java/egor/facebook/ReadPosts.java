/*
 * Prints a Facebook page's or object's recent posts with their comments, then the page's id, link
 * and name, using facebook4j. main parses the options and authenticates either with an app id and
 * secret, fetching an app access token, or with a given access token. It then makes two reads on
 * the same id: the feed, and the page. All results go to standard output.
 */
package egor.facebook;

import facebook4j.Comment;
import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.FacebookFactory;
import facebook4j.PagableList;
import facebook4j.Page;
import facebook4j.Post;
import facebook4j.Reading;
import facebook4j.ResponseList;
import facebook4j.auth.AccessToken;

import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ReadPosts {

    public static void main(String[] args) throws FacebookException {
        Options options = new Options();

        Option help = new Option("help", "print this message");
        Option accessToken = Option.builder("t").required()
                .longOpt("token-string")
                .argName("TOKEN")
                .hasArg()
                .desc("Facebook access token")
                .build();
        Option pageId = Option.builder("p").required()
                .longOpt("object-id")
                .argName("ID")
                .hasArg()
                .desc("Facebook page/object id")
                .build();
        Option appId = Option.builder("a").required()
                .longOpt("app-id")
                .argName("ID:SECRET")
                .hasArg()
                .desc("Facebook application id and secret")
                .build();

        options.addOption(help);
        options.addOption(pageId);
        // Adding the group clears the individual required flags of -a and -t, so exactly one of
        // them must be given; giving both or neither makes parse throw, and the usage is printed.
        OptionGroup og = new OptionGroup();
        og.setRequired(true);
        og.addOption(appId);
        og.addOption(accessToken);
        options.addOptionGroup(og);

        try {
            CommandLineParser parser = new DefaultParser();
            CommandLine cli = parser.parse(options, args);

            // Because -p and the group are required, "-help" alone already fails in parse and
            // prints the usage from the catch; this branch runs only when the required options are
            // also present.
            if (cli.hasOption(help.getOpt())) {
                help(options);
                return;
            }

            Facebook facebook = new FacebookFactory().getInstance();

            if (cli.hasOption(appId.getOpt())) {
                String appIdSpec = cli.getOptionValue(appId.getOpt());
                // The limit of 2 lets the secret contain ':', e.g. "123:abc:d" gives "123" and
                // "abc:d". A value without ':' prints the usage.
                String[] part = appIdSpec.split(":", 2);
                if (part.length < 2) {
                    help(options);
                    return;
                }
                facebook.setOAuthAppId(part[0], part[1]);
                // Exchanges the app id and secret for an app access token kept in the facebook
                // instance; a FacebookException here propagates out of main.
                facebook.getOAuthAppAccessToken();
            } else {
                facebook.setOAuthAppId("", "");
                String accessTokenString = cli.getOptionValue(accessToken.getOpt());
                AccessToken at = new AccessToken(accessTokenString);
                facebook.setOAuthAccessToken(at);
            }

            String id = cli.getOptionValue(pageId.getOpt());
            // The limit of 50 caps this single page of feed results; no further pages are
            // requested.
            Reading reading = new Reading()
                    .limit(50)
                    .fields("comments,from,message,link,created_time");

            ResponseList<Post> feeds = facebook.getFeed(id, reading);
            // Posts are numbered from 0 by i, while the comments under each post are numbered from
            // 1 by num.
            for (int i = 0; i < feeds.size(); i++) {
                Post post = feeds.get(i);
                String message = post.getMessage();
                Date date = post.getCreatedTime();
                // A post may come without an author, and "unknown" is printed then.
                String name = post.getFrom() == null ? "unknown" : post.getFrom().getName();
                String postid = post.getId();
                System.out.printf("%d %s %s %s %s%n", i, postid, name, date, message);
                System.out.printf("[%s]%n", post.getLink());
                PagableList<Comment> comments = post.getComments();
                System.out.printf("%s%n", comments.getSummary());
                int num = 1;
                // Only the comments embedded in this post response are iterated; further comment
                // pages are not fetched.
                for (Comment comment : comments) {
                    System.out.printf("%d %s %s %d %s%n", num++, comment.getId(), comment.getFrom(), comment.getLikeCount(), comment.getMessage());
                }
                System.out.println();
            }

            reading = new Reading().limit(25)
                    .fields("name,link");

            Page page = facebook.getPage(id, reading);
            System.out.printf("%s %s %s%n", page.getId(), page.getLink(), page.getName());
        } catch (ParseException ex) {
            help(options);
        }
    }

    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(ReadPosts.class.getName(), options, true);
    }
}
