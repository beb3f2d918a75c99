/*
 * Returns a line's name as the comparison key for ordering lines by name.
 */
package uk.co.teldera.isubway.ui

import uk.co.teldera.isubway.model.datamanager.Line

internal object ServedLineNameFunction :
    Function1<Line, Comparable<String>> {
    override fun invoke(line: Line): Comparable<String> {
        return line.name
    }
}
