/* Stand-in CydeRex mobile library, sources. */
var cyderex = cyderex || {};
