/** A value whose class has no package, for wrapJson. */
class NoPackageValue
