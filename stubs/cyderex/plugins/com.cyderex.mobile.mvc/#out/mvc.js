/* Stand-in CydeRex mobile MVC. */
var cyderex = cyderex || {}; cyderex.mvc = {};
