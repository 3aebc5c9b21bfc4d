// Stand-in native plug-in module: tells the app which device it runs on.
module.exports = { label: 'CydeRex' };
