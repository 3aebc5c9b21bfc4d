/* Stand-in CydeRex mobile runtime. */
var cyderex = cyderex || {}; cyderex.runtime = {};
