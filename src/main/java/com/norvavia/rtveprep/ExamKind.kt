/*
 * Names four exam kinds as plain constants with no attached data.
 */
package com.norvavia.rtveprep

enum class ExamKind { Practice, Reserves, Minimum, Choice }
