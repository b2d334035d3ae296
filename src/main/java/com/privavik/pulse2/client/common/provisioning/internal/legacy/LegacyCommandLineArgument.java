/*
 * Splits a JVM-style command line into LegacyCommandLineArgument values. listFromString breaks the
 * text into tokens with commandLineRegex. fromString then matches each token against
 * KNOWN_IDENTIFIERS by longest prefix and splits it into an identifier and a trailing value. For
 * identifiers in REQUIRE_A_PARAMETER, fromString throws ParameterRequiredException carrying the
 * half-built argument, and listFromString attaches the next token to it as its parameter. Both
 * static sets are filled once in the static initializer and are only read afterwards.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LegacyCommandLineArgument {
    /**
     * Returned for null or blank input. Collections.emptyList() is immutable, so callers must not
     * add to it, unlike the ArrayList built for real input.
     */
    private static final List<LegacyCommandLineArgument> EMPTY_ARGUMENTS = Collections.emptyList();
    /**
     * A token is one or more adjacent pieces, each a double-quoted run, a single-quoted run or a
     * run without quotes or whitespace, so -Dname="a b" stays one token with its quotes kept. A
     * quote with no closing partner matches no alternative and is left out of every token.
     */
    private static final Pattern commandLineRegex = Pattern.compile( "((\"[^\"]*\")|('[^']*')|([^'\"\\s]+))+" );
    private final String identifier;
    private final String value;
    /**
     * Set after construction by listFromString for identifiers that take the following token. It
     * plays no part in equals, hashCode or toString.
     */
    private String parameter;
    /**
     * Longer strings sort first, so fromString tries -Xmx before -X and -verbose:gc before
     * -verbose and takes the longest matching prefix. Ties fall back to a case-insensitive
     * compare, so two entries that differ only in case would count as one.
     */
    private static final SortedSet<String> KNOWN_IDENTIFIERS = new TreeSet<String>( new Comparator<String>() {
        public int compare( String o1, String o2 ) {
            int length = o2.length() - o1.length();
            if( length != 0 ) {
                return length;
            }
            return o1.compareToIgnoreCase( o2 );
        }
    } );
    private static final Set<String> REQUIRE_A_PARAMETER = new HashSet<String>();
    static {
        KNOWN_IDENTIFIERS.addAll( Arrays.asList( "-client",
                                                 "-server",
                                                 "-agentlib:",
                                                 "-agentpath:",
                                                 "-classpath",
                                                 "-cp",
                                                 "-D",
                                                 "-enableassertions",
                                                 "-ea",
                                                 "-disableassertions",
                                                 "-da",
                                                 "-enablesystemassertions",
                                                 "-esa",
                                                 "-disablesystemassertions",
                                                 "-dsa",
                                                 "-jar",
                                                 "-javaagent:",
                                                 "-verbose:class",
                                                 "-verbose:gc",
                                                 "-verbose:jni",
                                                 "-verbose",
                                                 "-version",
                                                 "-showversion",
                                                 "-?",
                                                 "-help",
                                                 "-X",
                                                 "-Xint",
                                                 "-Xbatch",
                                                 "-Xdebug",
                                                 "-Xbootclasspath:",
                                                 "-Xbootclasspath/a:",
                                                 "-Xbootclasspath/p:",
                                                 "-Xcheck:jni",
                                                 "-Xfuture",
                                                 "-Xnoclassgc",
                                                 "-Xincgc",
                                                 "-Xloggc:",
                                                 "-Xms",
                                                 "-Xmx",
                                                 "-Xprof",
                                                 "-Xrunhprof",
                                                 "-Xr",
                                                 "-Xss" ) );
        // Only these identifiers make fromString throw, and that is what lets listFromString pair
        // them with the next token.
        REQUIRE_A_PARAMETER.addAll( Arrays.asList( "-cp", "-classpath" ) );
    }

    public LegacyCommandLineArgument( String identifier ) {
        this( identifier, null );
    }

    public LegacyCommandLineArgument( String identifier, String value ) {
        this.identifier = identifier;
        this.value = value;
    }

    /**
     * Example: "-cp lib/a.jar -Xmx512m Main" gives three arguments: -cp with parameter lib/a.jar,
     * -Xmx with value 512m, and Main as a bare identifier.
     */
    public static List<LegacyCommandLineArgument> listFromString( String input ) {
        if( input == null ) {
            return EMPTY_ARGUMENTS;
        }

        String trimmedInput = input.trim();
        if( trimmedInput.length() == 0 ) {
            return EMPTY_ARGUMENTS;
        }

        List<String> arguments = splitArguments( trimmedInput );
        List<LegacyCommandLineArgument> result = new ArrayList<LegacyCommandLineArgument>( arguments.size() );

        LegacyCommandLineArgument partialArgument = null;
        for( String each : arguments ) {
            if( each.length() == 0 ) {
                continue;
            }

            // parameter should be preceded by identifier which might require a
            // parameter
            if( partialArgument == null ) {
                try {
                    // normal argument
                    result.add( fromString( each ) );
                } catch( ParameterRequiredException e ) {
                    // The argument is held back instead of added, so the next token becomes its
                    // parameter and the argument still keeps its place in the result order.
                    partialArgument = e.getArg();
                }

            } else {
                // parameter for the previous input
                partialArgument.setParameter( each );
                result.add( partialArgument );
                partialArgument = null;
            }
        }

        // A parameter-taking identifier at the very end, as in "Main -cp", is still added, with a
        // null parameter.
        if( partialArgument != null ) {
            result.add( partialArgument );
        }

        return result;
    }

    public void setParameter( String parameter ) {
        this.parameter = parameter;
    }

    public String getParameter() {
        return this.parameter;
    }

    public boolean requiresAParameter() {
        if( this.parameter != null ) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for null or blank input. A token that starts with no known identifier becomes
     * an identifier on its own with a null value, for example a main class name.
     */
    public static LegacyCommandLineArgument fromString( String input ) throws ParameterRequiredException {
        if( input == null ) {
            return null;
        }

        String trimmedInput = input.trim();
        if( trimmedInput.length() == 0 ) {
            return null;
        }

        for( String each : KNOWN_IDENTIFIERS ) {
            if( trimmedInput.startsWith( each ) ) {
                LegacyCommandLineArgument arg;
                // An exact match such as "-cp" gets a null value, while "-Xmx512m" becomes
                // identifier "-Xmx" with value "512m".
                if( each.length() == trimmedInput.length() ) {
                    arg = new LegacyCommandLineArgument( each );
                } else {
                    arg = new LegacyCommandLineArgument( each, trimmedInput.substring( each.length() ) );
                }
                // The check comes after the split, so "-cplib.jar" also throws and will still take
                // the following token as its parameter.
                if( REQUIRE_A_PARAMETER.contains( each ) ) {
                    throw new ParameterRequiredException( arg );
                }
                return arg;
            }
        }

        return new LegacyCommandLineArgument( trimmedInput );
    }

    private static List<String> splitArguments( String input ) {
        if( input == null ) {
            return new ArrayList<String>( 0 );
        }

        String trimmedInput = input.trim();
        if( trimmedInput.length() == 0 ) {
            return new ArrayList<String>( 0 );
        }

        // find() scans left to right and steps over the whitespace between tokens, since no
        // alternative matches it.
        Matcher argumentMatcher = commandLineRegex.matcher( trimmedInput );

        List<String> hits = new ArrayList<String>();

        // Check all occurrences
        while( argumentMatcher.find() ) {
            String each = argumentMatcher.group();
            hits.add( each );
        }

        return hits;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }

        if( obj == null ) {
            return false;
        }

        // Only the identifier is compared, so -Xmx512m and -Xmx1g are equal and share a hash code.
        if( obj instanceof LegacyCommandLineArgument ) {
            LegacyCommandLineArgument other = (LegacyCommandLineArgument)obj;
            return this.identifier.equals( other.identifier );
        }

        return false;
    }

    @Override
    public int hashCode() {
        return 11 * this.identifier.hashCode();
    }

    @Override
    public String toString() {
        // Rebuilds the token as fromString split it, e.g. "-Xmx" plus "512m". The parameter is not
        // included.
        if( this.value == null ) {
            return this.identifier;

        } else {
            return this.identifier + this.value;
        }
    }
}
