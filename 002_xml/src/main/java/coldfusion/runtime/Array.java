package coldfusion.runtime;

import java.util.ArrayList;

/** The runtime's array: a list of values. */
public class Array extends ArrayList<Object> {
}
