/*
 * Exposes library Rounded icons as extension properties on Icons.Rounded, so screens import them
 * from this package; the library icons are imported under aliases so the same names can be
 * declared again here.
 */
package dev.garvano.steptracker.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.automirrored.rounded.DirectionsWalk as LibraryDirectionsWalk
import androidx.compose.material.icons.rounded.BarChart as LibraryBarChart
import androidx.compose.material.icons.rounded.ContentCopy as LibraryContentCopy
import androidx.compose.material.icons.rounded.Remove as LibraryRemove
import androidx.compose.material.icons.rounded.TrackChanges as LibraryTrackChanges

// The Rounded icons of material-icons-extended under the names the screens use.

val Icons.Rounded.BarChart: ImageVector get() = Icons.Rounded.LibraryBarChart

/**
 * DirectionsWalk comes from the AutoMirrored set, which flips in right-to-left layouts, but is
 * exposed here under Icons.Rounded.
 */
val Icons.Rounded.DirectionsWalk: ImageVector get() = Icons.AutoMirrored.Rounded.LibraryDirectionsWalk

val Icons.Rounded.TrackChanges: ImageVector get() = Icons.Rounded.LibraryTrackChanges

val Icons.Rounded.ContentCopy: ImageVector get() = Icons.Rounded.LibraryContentCopy

val Icons.Rounded.Remove: ImageVector get() = Icons.Rounded.LibraryRemove
