/*
 * Which weight permission is pending: none, read, or write.
 */
package dev.garvano.steptracker.ui.weight

enum class WeightPermissionRequest { None, ReadWeight, WriteWeight }
